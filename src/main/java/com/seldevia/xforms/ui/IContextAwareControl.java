package com.seldevia.xforms.ui;

/**
 * A control whose hidden and readonly states follow XPath expressions over the form data.
 */
public interface IContextAwareControl
{
	/**
	 * Gets the XPath expression of the hidden property, or null.
	 */
	String getHiddenExpression();

	/**
	 * Gets the XPath expression of the readonly property, or null.
	 */
	String getReadonlyExpression();

	/**
	 * Evaluates the hidden and readonly expressions and records the results on the control
	 * element.
	 */
	void compute();
}
