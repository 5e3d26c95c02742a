// Stand-in for the XForms engine (org.chiba): the engine's checked exception.
package org.chiba.xml.xforms.exception;

public class XFormsException extends Exception
{
	public XFormsException(String message)
	{
		super(message);
	}

	public XFormsException(Exception cause)
	{
		super(cause);
	}

	public XFormsException(String message, Exception cause)
	{
		super(message, cause);
	}
}
