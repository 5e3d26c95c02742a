// Stand-in for the XForms engine (org.chiba): the xforms:revalidate action.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class RevalidateAction extends AbstractAction
{
	public RevalidateAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		Model model = getTargetModel();
		model.revalidate();
		model.setDeferredRevalidate(false);
		return true;
	}
}
