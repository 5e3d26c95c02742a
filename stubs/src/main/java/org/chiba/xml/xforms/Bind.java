// Stand-in for the XForms engine (org.chiba): an XForms bind, applying its properties to the nodes of its nodeset.
package org.chiba.xml.xforms;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Bind extends XFormsElement
{
	private List<Node> nodes = new ArrayList<Node>();
	private String locationPath;

	public Bind(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * Selects the nodeset from the context node (null: the default instance) and gives the bind's
	 * properties to their items; nested binds follow with each node as context.
	 */
	void apply(Node contextNode) throws XFormsException
	{
		if (contextNode == null)
		{
			this.nodes = new ArrayList<Node>();
			this.locationPath = null;
			Instance instance = this.model.getDefaultInstance();
			if (instance == null || instance.getInstanceDocument().getDocumentElement() == null)
			{
				return;
			}
			contextNode = instance.getInstanceDocument().getDocumentElement();
		}
		String nodeset = getXFormsAttribute("nodeset");
		List<Node> selected = Instance.of(contextNode).getNodes(contextNode, nodeset == null ? "." : nodeset);
		for (Node node : selected)
		{
			this.nodes.add(node);
			Instance instance = Instance.of(node);
			instance.getModelItem(node).addBind(this);
			this.model.addBoundItem(instance.getModelItem(node));
		}
		if (this.locationPath == null && !this.nodes.isEmpty())
		{
			this.locationPath = Instance.getPath(this.nodes.get(0)).replaceAll("\\[\\d+\\]", "");
		}
		for (Node child = this.element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			Object bind = child instanceof NodeImpl ? ((NodeImpl) child).getUserData() : null;
			if (bind instanceof Bind)
			{
				((Bind) bind).nodes = new ArrayList<Node>();
				((Bind) bind).locationPath = null;
				for (Node node : selected)
				{
					((Bind) bind).apply(node);
				}
			}
		}
	}

	/**
	 * The path of the first bound node, without positions, e.g. /doc/title; null when the nodeset
	 * is empty.
	 */
	public String getLocationPath()
	{
		return this.locationPath;
	}

	public List<Node> getNodes()
	{
		return this.nodes;
	}

	public boolean hasCalculate()
	{
		return getXFormsAttribute("calculate") != null;
	}
}
