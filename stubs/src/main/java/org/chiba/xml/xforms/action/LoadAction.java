// Stand-in for the XForms engine (org.chiba): the xforms:load action; loading a resource is the browser's part, so it does nothing here.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class LoadAction extends AbstractAction
{
	public LoadAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		return true;
	}
}
