// Stand-in for the XForms engine (org.chiba): the xforms:label, help, hint and alert elements.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.w3c.dom.Element;

public class Common extends XFormsElement
{
	public Common(Element element, Model model)
	{
		super(element, model);
	}
}
