// Stand-in for the XForms engine (org.chiba): the xforms:insert action; clones the last node of the nodeset and dispatches xforms-insert.
package org.chiba.xml.xforms.action;

import java.util.List;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Repeat;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

public class InsertAction extends AbstractAction
{
	public InsertAction(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * Inserts a copy of the last node before or after (position) the node at "at" (default: the
	 * last), brings the model and its repeats up to date, makes the copy the repeats' current item
	 * and dispatches xforms-insert to the instance element.
	 */
	public boolean perform() throws XFormsException
	{
		List<Node> nodes = getTargetNodes("nodeset");
		if (nodes.isEmpty())
		{
			return false;
		}
		Node prototype = nodes.get(nodes.size() - 1);
		Node at = nodes.get(getAtPosition(nodes) - 1);
		Node copy = prototype.cloneNode(true);
		at.getParentNode().insertBefore(copy, "before".equals(getXFormsAttribute("position")) ? at : at.getNextSibling());
		Instance instance = Instance.of(copy);
		update(instance.getModel());
		for (Object ui : this.container.getUIElements().values())
		{
			if (ui instanceof Repeat && ((Repeat) ui).getNodes().contains(copy))
			{
				((Repeat) ui).setIndex(((Repeat) ui).getNodes().indexOf(copy) + 1);
			}
		}
		this.container.dispatch((EventTarget) instance.getElement(), "xforms-insert");
		return true;
	}
}
