// Stand-in for the XForms engine (org.chiba): a vertex of the main dependency graph (one bind expression of one node).
package org.chiba.xml.xforms.constraints;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.jxpath.JXPathContext;
import org.chiba.xml.xforms.core.ModelItem;
import org.w3c.dom.Node;

public class Vertex
{
	private ModelItem modelItem;
	private String property;
	private String expression;
	private Vector depXPaths = new Vector();
	private Vector depList = new Vector();
	List<Vertex> dependsOn = new ArrayList<Vertex>();

	/**
	 * A vertex for the property's expression of the item; property and expression are null for
	 * a vertex that stands only for the node's value.
	 */
	public Vertex(ModelItem modelItem, String property, String expression)
	{
		this.modelItem = modelItem;
		this.property = property;
		this.expression = expression;
	}

	public ModelItem getModelItem()
	{
		return this.modelItem;
	}

	public String getProperty()
	{
		return this.property;
	}

	public String getExpression()
	{
		return this.expression;
	}

	public Node getInstanceNode()
	{
		return this.modelItem.getNode();
	}

	/**
	 * The absolute paths of the nodes the expression refers to.
	 */
	public Enumeration getDepXPaths()
	{
		return this.depXPaths.elements();
	}

	void addDepXPath(String xpath)
	{
		if (!this.depXPaths.contains(xpath))
		{
			this.depXPaths.add(xpath);
		}
	}

	/**
	 * A context whose context node is this vertex's node.
	 */
	public JXPathContext getRelativeContext()
	{
		return this.modelItem.getInstance().getContext(this.modelItem.getNode());
	}

	/**
	 * The vertices whose expressions refer to this vertex's node.
	 */
	public Vector getDepList()
	{
		return this.depList;
	}
}
