// Stand-in for the XForms engine (org.chiba): the xforms:switch element; one of its cases is selected.
package org.chiba.xml.xforms.ui;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.Model;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Switch extends AbstractUIElement
{
	private Case selected;

	public Switch(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * The selected case: the one toggled last, else the first with selected="true", else the
	 * first.
	 */
	public Case getSelectedCase()
	{
		if (this.selected == null)
		{
			Case first = null;
			for (Node node = this.element.getFirstChild(); node != null && this.selected == null; node = node.getNextSibling())
			{
				Object data = node instanceof NodeImpl ? ((NodeImpl) node).getUserData() : null;
				if (data instanceof Case)
				{
					first = first == null ? (Case) data : first;
					if ("true".equals(((Case) data).getXFormsAttribute("selected")))
					{
						this.selected = (Case) data;
					}
				}
			}
			this.selected = this.selected == null ? first : this.selected;
		}
		return this.selected;
	}

	public void setSelectedCase(Case selected)
	{
		this.selected = selected;
	}
}
