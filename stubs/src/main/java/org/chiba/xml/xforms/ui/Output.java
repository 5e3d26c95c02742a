// Stand-in for the XForms engine (org.chiba): the xforms:output control; bound by ref or bind, or showing a value expression.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Output extends AbstractFormControl
{
	public Output(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * The bound value, else the string value of the value expression in the evaluation context.
	 */
	public String getValue()
	{
		String expression = getXFormsAttribute("value");
		if (isBound() || expression == null)
		{
			return super.getValue();
		}
		Node context = getContextNode();
		try
		{
			return context == null ? null : Instance.of(context).getModelItem(context).evaluateString(expression);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
