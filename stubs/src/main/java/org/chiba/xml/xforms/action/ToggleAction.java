// Stand-in for the XForms engine (org.chiba): the xforms:toggle action; selects a case of its switch.
package org.chiba.xml.xforms.action;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Case;
import org.w3c.dom.Element;

public class ToggleAction extends AbstractAction
{
	public ToggleAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		XFormsElement selected = getTargetObject("case");
		if (!(selected instanceof Case) || ((Case) selected).getSwitch() == null)
		{
			throw new XFormsBindingException("No case with id '" + getXFormsAttribute("case") + "' at " + this, this.target, getXFormsAttribute("case"));
		}
		((Case) selected).getSwitch().setSelectedCase((Case) selected);
		this.model.setDeferredRefresh(true);
		return true;
	}
}
