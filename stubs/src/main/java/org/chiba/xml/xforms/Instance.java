// Stand-in for the XForms engine (org.chiba): an XForms instance; its data live in a separate Xerces document.
package org.chiba.xml.xforms;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;
import org.apache.commons.jxpath.ri.model.dom.DOMNodePointer;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsComputeException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Instance extends XFormsElement
{
	static
	{
		// lets JXPathContext.newContext(instance) walk the instance data
		JXPathContextReferenceImpl.addNodePointerFactory(new NodePointerFactory()
		{
			public int getOrder()
			{
				return 10;
			}

			public NodePointer createNodePointer(QName name, Object bean, Locale locale)
			{
				return bean instanceof Instance ? new DOMNodePointer(((Instance) bean).getInstanceDocument(), locale) : null;
			}

			public NodePointer createNodePointer(NodePointer parent, QName name, Object bean)
			{
				return bean instanceof Instance ? new DOMNodePointer(parent, ((Instance) bean).getInstanceDocument()) : null;
			}
		});
	}

	private Document instanceDocument;
	private JXPathContext context;
	private Map<Node, ModelItem> modelItems = new IdentityHashMap<Node, ModelItem>();
	private Set<String> dependencyXPaths = new LinkedHashSet<String>();

	public Instance(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * (Re)loads the data from the first element child of the xforms:instance element.
	 */
	public void init() throws XFormsException
	{
		this.instanceDocument = new InstanceDocument(this);
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				Element root = (Element) this.instanceDocument.appendChild(this.instanceDocument.importNode(node, true));
				// an empty default namespace declaration says nothing in the data's own document,
				// and JXPath 1.3 takes it for a namespace when it writes a node's path (asPath)
				if (root.getNamespaceURI() == null && "".equals(root.getAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns")))
				{
					root.removeAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
				}
				break;
			}
		}
		this.context = null;
		this.modelItems.clear();
	}

	/**
	 * Returns the instance that holds the node, or null.
	 */
	public static Instance of(Node node)
	{
		Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
		return document instanceof InstanceDocument ? ((InstanceDocument) document).getInstance() : null;
	}

	public Document getInstanceDocument()
	{
		return this.instanceDocument;
	}

	/**
	 * A lenient JXPath context over the data, with the model's functions and the host's node
	 * factory (context entry "elementFactory") or a plain one.
	 */
	public JXPathContext getInstanceContext()
	{
		if (this.context == null)
		{
			this.context = JXPathContext.newContext(this.instanceDocument);
			this.context.setLenient(true);
			this.context.setFunctions(this.model.getFunctions());
			Object factory = this.container == null ? null : this.container.getProcessor().getContext().get("elementFactory");
			this.context.setFactory(factory instanceof AbstractFactory ? (AbstractFactory) factory : new ElementFactory());
		}
		return this.context;
	}

	/**
	 * A context whose context node is the given node of this instance.
	 */
	public JXPathContext getContext(Node node)
	{
		JXPathContext root = getInstanceContext();
		if (node == null || node instanceof Document)
		{
			return root;
		}
		JXPathContext relative = root.getRelativeContext(root.getPointer(getPath(node)));
		relative.setLenient(true);
		return relative;
	}

	/**
	 * The pointer that the expression selects from the context node (null: the document).
	 */
	public Pointer getPointer(Node contextNode, String expression) throws XFormsException
	{
		try
		{
			return getContext(contextNode).getPointer(expression);
		}
		catch (JXPathException e)
		{
			throw new XFormsComputeException("Invalid expression '" + expression + "': " + e.getMessage(), e, expression);
		}
	}

	/**
	 * The nodes that the expression selects from the context node (null: the document).
	 */
	public List<Node> getNodes(Node contextNode, String expression) throws XFormsException
	{
		List<Node> nodes = new ArrayList<Node>();
		try
		{
			for (Iterator it = getContext(contextNode).iteratePointers(expression); it.hasNext();)
			{
				Object node = ((Pointer) it.next()).getNode();
				if (node instanceof Node)
				{
					nodes.add((Node) node);
				}
			}
		}
		catch (JXPathException e)
		{
			throw new XFormsComputeException("Invalid expression '" + expression + "': " + e.getMessage(), e, expression);
		}
		return nodes;
	}

	private Node getNode(String xpath)
	{
		if (xpath == null)
		{
			return null;
		}
		Object node = getInstanceContext().getPointer(xpath).getNode();
		return node instanceof Node ? (Node) node : null;
	}

	/**
	 * The item of the first node the xpath selects; the same object for the same node. Null when
	 * nothing matches.
	 */
	public ModelItem getModelItem(String xpath)
	{
		Node node = getNode(xpath);
		return node == null ? null : getModelItem(node);
	}

	public ModelItem getModelItem(Node node)
	{
		ModelItem item = this.modelItems.get(node);
		if (item == null)
		{
			item = new ModelItem(this, node);
			this.modelItems.put(node, item);
		}
		return item;
	}

	public int countNodeset(String xpath)
	{
		int count = 0;
		for (Iterator it = getInstanceContext().iteratePointers(xpath); it.hasNext(); it.next())
		{
			count++;
		}
		return count;
	}

	public Iterator getPointerIterator(String xpath)
	{
		return getInstanceContext().iteratePointers(xpath);
	}

	public boolean existsNode(String xpath)
	{
		return getNode(xpath) != null;
	}

	/**
	 * The value of the first node the xpath selects, or null when there is none.
	 */
	public String getNodeValue(String xpath)
	{
		Node node = getNode(xpath);
		return node == null ? null : getValue(node);
	}

	/**
	 * The first text or CDATA child of an element, else its text content; the value of other
	 * nodes.
	 */
	public static String getValue(Node node)
	{
		if (node instanceof Element)
		{
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				{
					return child.getNodeValue();
				}
			}
			return node.getTextContent();
		}
		return node instanceof Document ? "" : node.getNodeValue();
	}

	public void setNodeValue(String xpath, String value) throws XFormsException
	{
		Node node = getNode(xpath);
		if (node == null)
		{
			throw new XFormsException("No node at '" + xpath + "'");
		}
		setNodeValue(node, value);
	}

	/**
	 * Sets the value of the node; a change marks the node changed in the model and clears the
	 * item's logic error.
	 */
	public void setNodeValue(Node node, String value)
	{
		if (value == null)
		{
			value = "";
		}
		if (value.equals(getValue(node)))
		{
			return;
		}
		if (node instanceof Element)
		{
			Node next;
			for (Node child = node.getFirstChild(); child != null; child = next)
			{
				next = child.getNextSibling();
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				{
					node.removeChild(child);
				}
			}
			if (value.length() > 0)
			{
				node.insertBefore(node.getOwnerDocument().createTextNode(value), node.getFirstChild());
			}
		}
		else
		{
			node.setNodeValue(value);
		}
		getModelItem(node).valueChanged();
		this.model.addChanged(node);
	}

	/**
	 * Creates the nodes on the path that do not exist yet.
	 */
	public void createNode(String xpath) throws XFormsException
	{
		try
		{
			getInstanceContext().createPath(xpath);
		}
		catch (JXPathException e)
		{
			throw new XFormsComputeException("Unable to create '" + xpath + "': " + e.getMessage(), e, xpath);
		}
	}

	public void deleteNode(String xpath) throws XFormsException
	{
		try
		{
			getInstanceContext().removePath(xpath);
		}
		catch (JXPathException e)
		{
			throw new XFormsComputeException("Unable to delete '" + xpath + "': " + e.getMessage(), e, xpath);
		}
	}

	/**
	 * The items of all elements and attributes, in document order.
	 */
	public Iterator iterateModelItems()
	{
		List<ModelItem> items = new ArrayList<ModelItem>();
		if (this.instanceDocument.getDocumentElement() != null)
		{
			collectModelItems(this.instanceDocument.getDocumentElement(), items);
		}
		return items.iterator();
	}

	/**
	 * The items of the nodes that ref selects.
	 */
	public Iterator iterateModelItems(String ref)
	{
		List<ModelItem> items = new ArrayList<ModelItem>();
		for (Iterator it = getInstanceContext().iteratePointers(ref); it.hasNext();)
		{
			Object node = ((Pointer) it.next()).getNode();
			if (node instanceof Node)
			{
				items.add(getModelItem((Node) node));
			}
		}
		return items.iterator();
	}

	private void collectModelItems(Element element, List<ModelItem> items)
	{
		items.add(getModelItem(element));
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()))
			{
				items.add(getModelItem(attribute));
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				collectModelItems((Element) child, items);
			}
		}
	}

	/**
	 * The xpaths that context-aware controls depend on.
	 */
	public Iterator getAllDependencyXPaths()
	{
		return this.dependencyXPaths.iterator();
	}

	public void addDependencyXPath(String xpath)
	{
		this.dependencyXPaths.add(xpath);
	}

	/**
	 * Marks the data as replaced: the model rebuilds and refreshes at the next update.
	 */
	public void setReplaceInstance(boolean replaceInstance) throws XFormsException
	{
		if (replaceInstance)
		{
			this.model.setDeferredUpdates();
			this.container.runDeferredUpdates();
		}
	}

	void clearBinds()
	{
		for (ModelItem item : this.modelItems.values())
		{
			item.clearBinds();
		}
	}

	/**
	 * The absolute path of the node, with a position only on steps whose element has siblings of
	 * the same name, e.g. /doc/rows[2]/cell.
	 */
	public static String getPath(Node node)
	{
		if (node == null || node instanceof Document)
		{
			return "/";
		}
		if (node instanceof Attr)
		{
			return getPath(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
		}
		if (!(node instanceof Element))
		{
			return getPath(node.getParentNode());
		}
		String name = node.getNodeName();
		int position = 0;
		int count = 0;
		for (Node sibling = node.getParentNode().getFirstChild(); sibling != null; sibling = sibling.getNextSibling())
		{
			if (sibling instanceof Element && name.equals(sibling.getNodeName()))
			{
				count++;
				if (sibling == node)
				{
					position = count;
				}
			}
		}
		Node parent = node.getParentNode();
		String prefix = parent instanceof Document ? "" : getPath(parent);
		return prefix + "/" + name + (count > 1 ? "[" + position + "]" : "");
	}

	/**
	 * Creates missing elements (JXPath createPath) when the host gives no factory: the element
	 * is added after the last sibling of the same name.
	 */
	private static class ElementFactory extends AbstractFactory
	{
		public boolean createObject(JXPathContext context, Pointer pointer, Object parent, String name, int index)
		{
			if (!(parent instanceof Node))
			{
				return false;
			}
			Node parentNode = (Node) parent;
			Document document = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();
			Node after = null;
			for (Node child = parentNode.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (name.equals(child.getNodeName()))
				{
					after = child;
				}
			}
			parentNode.insertBefore(document.createElementNS(null, name), after == null ? null : after.getNextSibling());
			return true;
		}
	}
}
