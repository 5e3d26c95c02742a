package com.seldevia.xforms.engine.chiba;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.w3c.dom.Element;

/**
 * A control that holds an attachment of the form (the object id of a repository document).
 */
public class AttachmentControl extends AbstractFormControl
{
	/**
	 * Adds no behavior of its own; the element and model pass to AbstractFormControl unchanged.
	 */
	public AttachmentControl(Element element, Model model)
	{
		super(element, model);
	}
}
