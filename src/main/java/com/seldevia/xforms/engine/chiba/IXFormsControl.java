package com.seldevia.xforms.engine.chiba;

import org.chiba.xml.xforms.exception.XFormsException;

/**
 * A custom control that keeps its own value format in the form data.
 */
public interface IXFormsControl
{
	/**
	 * The value in the control's own format, with multiple values joined by getDelimiter.
	 */
	String getValue();

	void setValue(String value) throws XFormsException;

	/**
	 * Gets the value as read from the bound instance nodes.
	 */
	String getInstanceValue();

	/**
	 * Checks whether setting the given value would change the control's value.
	 */
	boolean willCauseValueChange(String value) throws XFormsException;

	/**
	 * Gets the separator of multiple values.
	 */
	String getDelimiter();
}
