// Stand-in for the XForms engine (org.chiba): the xforms:action element; performs its child actions in order.
package org.chiba.xml.xforms.action;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.Initializer;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActionAction extends AbstractAction
{
	private List<AbstractAction> actions = new ArrayList<AbstractAction>();

	public ActionAction(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && Initializer.isAction((Element) node) && ((NodeImpl) node).getUserData() == null)
			{
				XFormsElement action = this.container.getElementFactory().createXFormsElement((Element) node, this.model);
				if (action instanceof AbstractAction)
				{
					action.init();
					this.actions.add((AbstractAction) action);
				}
			}
		}
	}

	public boolean perform() throws XFormsException
	{
		for (AbstractAction action : this.actions)
		{
			action.target = this.target;
			action.perform();
		}
		return true;
	}
}
