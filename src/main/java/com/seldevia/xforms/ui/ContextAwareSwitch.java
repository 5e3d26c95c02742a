/*
 * Makes an XForms switch context-aware. The hidden and readonly states come from expressions on
 * its element, are evaluated over the default instance and are stored on the element as computed
 * attributes.
 */
package com.seldevia.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Switch;
import org.w3c.dom.Element;

/**
 * A switch whose hidden and readonly states follow expressions over the form data.
 */
public class ContextAwareSwitch extends Switch implements IContextAwareControl
{
	public ContextAwareSwitch(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		super.init();
		// Runs after super.init. It registers the referenced paths, then computes hidden and
		// readonly. A literal true or false is taken as it stands, and a failing expression is
		// logged and recorded as false.
		ContextAwareControlUtil.initialize(this, this.element, getModel().getDefaultInstance());
	}

	public String getHiddenExpression()
	{
		return ContextAwareControlUtil.getPropertyExpression(this.element, "hidden");
	}

	public String getReadonlyExpression()
	{
		return ContextAwareControlUtil.getPropertyExpression(this.element, "readonly");
	}

	public void compute()
	{
		ContextAwareControlUtil.compute(this, this.element, getModel().getDefaultInstance());
	}
}
