package com.seldevia.xforms.engine.chiba;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.ui.Selector;
import org.w3c.dom.Element;

/**
 * A select shown with all its choices at once, as a check box group. Its selected values are
 * kept joined with "||".
 */
public class ExpandedSelect extends Selector
{
	/**
	 * Instance joins multi-valued initializer results with the same literal, so the two must stay
	 * equal.
	 */
	public static final String DELIMITER = "||";

	public ExpandedSelect(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * Checks whether the select element has the appearance "full".
	 */
	public static boolean isExpanded(Element element)
	{
		// A missing appearance attribute gives false.
		return "full".equals(XFormsElement.getXFormsAttribute(element, "appearance"));
	}

	public String getDelimiter()
	{
		return DELIMITER;
	}
}
