/*
 * Makes an XForms case context-aware. Its hidden and readonly states come from the dmxfm:hidden
 * and dmxfm:readonly expressions on its element. They are evaluated over the model's default
 * instance and written back as computed attributes.
 */
package com.seldevia.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Case;
import org.w3c.dom.Element;

/**
 * A case whose hidden and readonly states follow expressions over the form data.
 */
public class ContextAwareCase extends Case implements IContextAwareControl
{
	public ContextAwareCase(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		super.init();
		// Runs after super.init. It registers the paths that both expressions read, then computes
		// both states, or removes the computed attributes when there is no default instance.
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
