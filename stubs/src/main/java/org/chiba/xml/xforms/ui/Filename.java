// Stand-in for the XForms engine (org.chiba): the xforms:filename element.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.w3c.dom.Element;

public class Filename extends XFormsElement
{
	public Filename(Element element, Model model)
	{
		super(element, model);
	}
}
