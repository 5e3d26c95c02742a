// Stand-in for the XForms engine (org.chiba): the xforms:rebuild action.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;

public class RebuildAction extends AbstractAction
{
	public RebuildAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		Model model = getTargetModel();
		model.rebuild();
		model.setDeferredRebuild(false);
		return true;
	}
}
