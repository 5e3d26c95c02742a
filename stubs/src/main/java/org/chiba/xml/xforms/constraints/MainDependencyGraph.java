// Stand-in for the XForms engine (org.chiba): the graph of bind expressions and the nodes they refer to.
package org.chiba.xml.xforms.constraints;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.jxpath.ri.Parser;
import org.apache.commons.jxpath.ri.compiler.Expression;
import org.apache.commons.jxpath.ri.compiler.LocationPath;
import org.apache.commons.jxpath.ri.compiler.Operation;
import org.apache.commons.jxpath.ri.compiler.TreeCompiler;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Node;

public class MainDependencyGraph
{
	private static final String[] PROPERTIES = { "calculate", "relevant", "readonly", "required", "constraint" };

	private Vector vertices = new Vector();

	public Vector getVertices()
	{
		return this.vertices;
	}

	/**
	 * The absolute location paths (positions stripped) that the expression refers to.
	 */
	public static List getXPathRefXPaths(String expression)
	{
		List<String> xpaths = new ArrayList<String>();
		for (LocationPath path : getLocationPaths(expression))
		{
			String xpath = path.toString().replaceAll("\\[[^\\]]*\\]", "");
			if (path.isAbsolute() && !xpaths.contains(xpath))
			{
				xpaths.add(xpath);
			}
		}
		return xpaths;
	}

	private static List<LocationPath> getLocationPaths(String expression)
	{
		List<LocationPath> paths = new ArrayList<LocationPath>();
		collect(Parser.parseExpression(expression, new TreeCompiler()), paths);
		return paths;
	}

	private static void collect(Object expression, List<LocationPath> paths)
	{
		if (expression instanceof LocationPath)
		{
			paths.add((LocationPath) expression);
		}
		else if (expression instanceof Operation && ((Operation) expression).getArguments() != null)
		{
			for (Expression argument : ((Operation) expression).getArguments())
			{
				collect(argument, paths);
			}
		}
	}

	/**
	 * Adds a vertex for each bind expression of the items and links it with the nodes its
	 * expression refers to in the same instance.
	 */
	public void build(List<ModelItem> items) throws XFormsException
	{
		Map<Node, Vertex> valueVertices = new IdentityHashMap<Node, Vertex>();
		List<Vertex> expressionVertices = new ArrayList<Vertex>();
		for (ModelItem item : items)
		{
			for (String property : PROPERTIES)
			{
				String expression = item.getProperty(property);
				if (expression != null)
				{
					Vertex vertex = "calculate".equals(property) ? new CalculateVertex(item, expression) : new Vertex(item, property, expression);
					this.vertices.add(vertex);
					expressionVertices.add(vertex);
					if (vertex instanceof CalculateVertex)
					{
						valueVertices.put(item.getNode(), vertex);
					}
				}
			}
		}
		for (Vertex vertex : expressionVertices)
		{
			Node node = vertex.getInstanceNode();
			Instance instance = vertex.getModelItem().getInstance();
			List<Node> references = new ArrayList<Node>();
			for (LocationPath path : getLocationPaths(vertex.getExpression()))
			{
				for (Node reference : instance.getNodes(node, path.toString()))
				{
					if (reference != node && reference.getOwnerDocument() == node.getOwnerDocument() && !references.contains(reference))
					{
						references.add(reference);
					}
				}
			}
			for (Node reference : references)
			{
				vertex.addDepXPath(Instance.getPath(reference));
				Vertex target = valueVertices.get(reference);
				if (target == null)
				{
					target = new Vertex(instance.getModelItem(reference), null, null);
					valueVertices.put(reference, target);
					this.vertices.add(target);
				}
				target.getDepList().add(vertex);
				vertex.dependsOn.add(target);
			}
		}
	}

	/**
	 * The calculate vertices, each after the calculations it depends on.
	 */
	public List getCalculationOrder()
	{
		List<Vertex> order = new ArrayList<Vertex>();
		List<Vertex> visiting = new ArrayList<Vertex>();
		for (Object vertex : this.vertices)
		{
			visit((Vertex) vertex, order, visiting);
		}
		return order;
	}

	private void visit(Vertex vertex, List<Vertex> order, List<Vertex> visiting)
	{
		if (!(vertex instanceof CalculateVertex) || order.contains(vertex) || visiting.contains(vertex))
		{
			return;
		}
		visiting.add(vertex);
		for (Vertex dependency : vertex.dependsOn)
		{
			visit(dependency, order, visiting);
		}
		order.add(vertex);
	}
}
