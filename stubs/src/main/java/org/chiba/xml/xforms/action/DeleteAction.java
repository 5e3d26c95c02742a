// Stand-in for the XForms engine (org.chiba): the xforms:delete action; removes the node at "at" and dispatches xforms-delete.
package org.chiba.xml.xforms.action;

import java.util.List;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

public class DeleteAction extends AbstractAction
{
	public DeleteAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		List<Node> nodes = getTargetNodes("nodeset");
		if (nodes.isEmpty())
		{
			return false;
		}
		Node node = nodes.get(getAtPosition(nodes) - 1);
		Instance instance = Instance.of(node);
		node.getParentNode().removeChild(node);
		update(instance.getModel());
		this.container.dispatch((EventTarget) instance.getElement(), "xforms-delete");
		return true;
	}
}
