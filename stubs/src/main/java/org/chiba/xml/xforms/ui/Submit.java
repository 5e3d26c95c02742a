// Stand-in for the XForms engine (org.chiba): the xforms:submit control; activating it submits its submission.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class Submit extends Trigger
{
	public Submit(Element element, Model model)
	{
		super(element, model);
	}

	protected void performDefault(Event event) throws XFormsException
	{
		if ("DOMActivate".equals(event.getType()))
		{
			String submissionId = getXFormsAttribute("submission");
			XFormsElement submission = this.container.lookup(submissionId);
			if (!(submission instanceof Submission))
			{
				throw new XFormsBindingException("No submission with id '" + submissionId + "' at " + this, (EventTarget) this.element, submissionId);
			}
			this.container.dispatch((EventTarget) submission.getElement(), "xforms-submit");
		}
	}
}
