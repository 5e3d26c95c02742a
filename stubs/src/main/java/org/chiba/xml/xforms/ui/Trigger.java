// Stand-in for the XForms engine (org.chiba): the xforms:trigger control.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Trigger extends AbstractFormControl
{
	public Trigger(Element element, Model model)
	{
		super(element, model);
	}
}
