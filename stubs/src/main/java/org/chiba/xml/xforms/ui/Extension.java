// Stand-in for the XForms engine (org.chiba): the xforms:extension element (its content is left to its parent).
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.w3c.dom.Element;

public class Extension extends XFormsElement
{
	public Extension(Element element, Model model)
	{
		super(element, model);
	}
}
