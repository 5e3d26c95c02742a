// Stand-in for the XForms engine (org.chiba): the xforms:setvalue action; sets the bound node to the value expression (or the element's text).
package org.chiba.xml.xforms.action;

import java.util.List;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetValueAction extends AbstractAction
{
	public SetValueAction(Element element, Model model)
	{
		super(element, model);
	}

	public boolean perform() throws XFormsException
	{
		List<Node> nodes = getTargetNodes("ref");
		if (nodes.isEmpty())
		{
			return false;
		}
		Node node = nodes.get(0);
		Instance instance = Instance.of(node);
		String expression = getXFormsAttribute("value");
		instance.setNodeValue(node, expression != null ? instance.getModelItem(node).evaluateString(expression) : this.element.getTextContent());
		instance.getModel().setDeferredRecalculate(true);
		instance.getModel().setDeferredRevalidate(true);
		instance.getModel().setDeferredRefresh(true);
		return true;
	}
}
