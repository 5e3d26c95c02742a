// Stand-in for the XForms engine (org.chiba): the xforms:case element of a switch.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;

public class Case extends AbstractUIElement
{
	public Case(Element element, Model model)
	{
		super(element, model);
	}

	public Switch getSwitch()
	{
		return getParentObject() instanceof Switch ? (Switch) getParentObject() : null;
	}

	public boolean isSelected()
	{
		return getSwitch() != null && getSwitch().getSelectedCase() == this;
	}
}
