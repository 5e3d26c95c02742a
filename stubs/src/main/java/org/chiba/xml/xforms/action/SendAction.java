// Stand-in for the XForms engine (org.chiba): the xforms:send action; dispatches xforms-submit to the submission.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

public class SendAction extends AbstractAction
{
	public SendAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		XFormsElement submission = getTargetObject("submission");
		this.container.dispatch((EventTarget) submission.getElement(), "xforms-submit");
		return true;
	}
}
