// Stand-in for the XForms engine (org.chiba): creates the engine object for an element of the form DOM.
package org.chiba.xml.xforms;

import org.w3c.dom.Element;

public abstract class XFormsElementFactory
{
	/**
	 * Returns the object for the element, or null when the element is none of the engine's.
	 */
	public abstract XFormsElement createXFormsElement(Element element, Model model);

	/**
	 * Tells whether the element carries the XForms repeat attributes.
	 */
	protected boolean hasRepeatAttributes(Element element)
	{
		return element.hasAttributeNS(XFormsElement.XFORMS_NS, "repeat-nodeset")
				|| element.hasAttributeNS(XFormsElement.XFORMS_NS, "repeat-bind");
	}
}
