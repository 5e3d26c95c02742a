// Stand-in for the XForms engine (org.chiba): the xforms:upload control.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Upload extends AbstractFormControl
{
	public Upload(Element element, Model model)
	{
		super(element, model);
	}
}
