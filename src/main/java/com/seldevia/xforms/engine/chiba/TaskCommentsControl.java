package com.seldevia.xforms.engine.chiba;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.w3c.dom.Element;

/**
 * A control that shows and takes the comments of a workflow task.
 */
public class TaskCommentsControl extends AbstractFormControl
{
	/**
	 * Like the attachment list, this only passes the element and model to the base control.
	 */
	public TaskCommentsControl(Element element, Model model)
	{
		super(element, model);
	}
}
