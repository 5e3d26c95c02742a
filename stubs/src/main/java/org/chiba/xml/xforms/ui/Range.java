// Stand-in for the XForms engine (org.chiba): the xforms:range control.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Range extends AbstractFormControl
{
	public Range(Element element, Model model)
	{
		super(element, model);
	}
}
