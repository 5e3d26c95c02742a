// Stand-in for the XForms engine (org.chiba): an XPath evaluation failed while computing.
package org.chiba.xml.xforms.exception;

public class XFormsComputeException extends XFormsException
{
	private Object contextInfo;

	public XFormsComputeException(String message, Exception cause, Object contextInfo)
	{
		super(message, cause);
		this.contextInfo = contextInfo;
	}

	public Object getContextInfo()
	{
		return this.contextInfo;
	}
}
