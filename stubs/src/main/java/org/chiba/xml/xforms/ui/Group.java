// Stand-in for the XForms engine (org.chiba): the xforms:group element; a ref gives its content the evaluation context.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Group extends BoundElement
{
	public Group(Element element, Model model)
	{
		super(element, model);
	}
}
