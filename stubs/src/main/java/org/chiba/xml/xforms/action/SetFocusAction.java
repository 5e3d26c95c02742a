// Stand-in for the XForms engine (org.chiba): the xforms:setfocus action; focus is the browser's part, so it does nothing here.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class SetFocusAction extends AbstractAction
{
	public SetFocusAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		return true;
	}
}
