package com.seldevia.xforms.engine.chiba;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.ui.Selector;
import org.w3c.dom.Element;

/**
 * A select that offers a single choice, as a drop-down list.
 */
public class SingleSelect extends Selector
{
	public SingleSelect(Element element, Model model)
	{
		super(element, model);
		// Set after the superclass constructor, so only one item can be selected.
		setMultiple(false);
	}

	/**
	 * Checks whether the select element has the appearance "minimal".
	 */
	public static boolean isSingleSelect(Element element)
	{
		// Any other appearance, or none, gives false.
		return "minimal".equals(XFormsElement.getXFormsAttribute(element, "appearance"));
	}
}
