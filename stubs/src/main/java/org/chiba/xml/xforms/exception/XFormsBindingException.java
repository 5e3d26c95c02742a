// Stand-in for the XForms engine (org.chiba): a binding (id or xpath) could not be resolved.
package org.chiba.xml.xforms.exception;

import org.w3c.dom.events.EventTarget;

public class XFormsBindingException extends XFormsException
{
	private EventTarget target;
	private Object contextInfo;

	public XFormsBindingException(String message, EventTarget target, Object contextInfo)
	{
		super(message);
		this.target = target;
		this.contextInfo = contextInfo;
	}

	public EventTarget getTarget()
	{
		return this.target;
	}

	public Object getContextInfo()
	{
		return this.contextInfo;
	}
}
