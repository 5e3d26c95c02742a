// Stand-in for the XForms engine (org.chiba): the xforms:dispatch action; dispatches the named event to the target element.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

public class DispatchAction extends AbstractAction
{
	public DispatchAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		String id = getXFormsAttribute("target");
		Element target = this.container.getElementById(id);
		if (target == null)
		{
			throw new XFormsBindingException("No element with id '" + id + "' at " + this, this.target, id);
		}
		this.container.dispatch((EventTarget) target, getXFormsAttribute("name"));
		return true;
	}
}
