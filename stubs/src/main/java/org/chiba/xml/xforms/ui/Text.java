// Stand-in for the XForms engine (org.chiba): the xforms:input, secret and textarea controls.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Text extends AbstractFormControl
{
	public Text(Element element, Model model)
	{
		super(element, model);
	}
}
