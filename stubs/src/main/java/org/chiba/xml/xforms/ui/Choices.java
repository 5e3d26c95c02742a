// Stand-in for the XForms engine (org.chiba): the xforms:choices element.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.w3c.dom.Element;

public class Choices extends XFormsElement
{
	public Choices(Element element, Model model)
	{
		super(element, model);
	}
}
