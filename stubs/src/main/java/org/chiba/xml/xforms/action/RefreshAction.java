// Stand-in for the XForms engine (org.chiba): the xforms:refresh action.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class RefreshAction extends AbstractAction
{
	public RefreshAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		Model model = getTargetModel();
		model.refresh();
		model.setDeferredRefresh(false);
		return true;
	}
}
