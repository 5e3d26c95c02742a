package com.seldevia.xforms.engine.chiba;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.w3c.dom.Element;

/**
 * A control that lists the attachments of a workflow task.
 */
public class TaskAttachmentList extends AbstractFormControl
{
	/**
	 * Adds no state; the element and model go straight to the base control.
	 */
	public TaskAttachmentList(Element element, Model model)
	{
		super(element, model);
	}
}
