// Stand-in for the XForms engine (org.chiba): the xforms:reset action; dispatches xforms-reset to the model.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

public class ResetAction extends AbstractAction
{
	public ResetAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		this.container.dispatch((EventTarget) getTargetModel().getElement(), "xforms-reset");
		return true;
	}
}
