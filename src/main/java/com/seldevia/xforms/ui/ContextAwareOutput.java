/*
 * Makes an XForms output context-aware. Its element's dmxfm:hidden and dmxfm:readonly expressions
 * are evaluated over the model's default instance, and the results are written back on the element
 * as computed attributes.
 */
package com.seldevia.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Output;
import org.w3c.dom.Element;

/**
 * An output whose hidden and readonly states follow expressions over the form data.
 */
public class ContextAwareOutput extends Output implements IContextAwareControl
{
	public ContextAwareOutput(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		super.init();
		// Runs after super.init. It registers each path the two expressions read with the default
		// instance, then records both states, so the element carries them from the start.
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
