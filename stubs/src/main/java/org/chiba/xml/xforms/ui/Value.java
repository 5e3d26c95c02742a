// Stand-in for the XForms engine (org.chiba): the xforms:value element.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.w3c.dom.Element;

public class Value extends XFormsElement
{
	public Value(Element element, Model model)
	{
		super(element, model);
	}
}
