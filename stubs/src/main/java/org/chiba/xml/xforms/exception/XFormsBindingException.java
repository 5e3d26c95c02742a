// Stand-in for the XForms engine (org.chiba): a binding (id or xpath) could not be resolved.
package org.chiba.xml.xforms.exception;

import org.w3c.dom.events.EventTarget;

public class XFormsBindingException extends XFormsException
{
	public XFormsBindingException(String message, EventTarget target, Object contextInfo)
	{
		super(message);
	}
}
