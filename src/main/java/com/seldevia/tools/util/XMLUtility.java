package com.seldevia.tools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers that build and read elements without namespace.
 */
public final class XMLUtility
{
	private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
	private static final String XFORMS_NAMESPACE = "http://www.w3.org/2002/xforms";

	private XMLUtility()
	{
	}

	/**
	 * Creates the root element of the document.
	 */
	public static Element createElement(Document document, String name)
	{
		// The element has no namespace even inside a namespaced document. createElementNS still
		// sets a local name, which the child lookups here and in DOMUtility read.
		Element element = document.createElementNS(null, name);
		// A document holds one root element, so appending a second throws DOMException.
		document.appendChild(element);
		return element;
	}

	public static Element createElement(Element parent, String name)
	{
		Element element = parent.getOwnerDocument().createElementNS(null, name);
		parent.appendChild(element);
		return element;
	}

	public static Element createElementWithDocument(Document document, String name)
	{
		return createElement(document, name);
	}

	public static Element createElementWithElement(Element parent, String name)
	{
		return createElement(parent, name);
	}

	/**
	 * Appends an element holding the value as CDATA; a null value gives an empty element.
	 */
	public static Element createCDATAElement(Element parent, String name, String value)
	{
		Element element = createElement(parent, name);
		// An empty string still adds an empty CDATA section; only null adds none.
		if (value != null)
		{
			element.appendChild(parent.getOwnerDocument().createCDATASection(value));
		}
		return element;
	}

	public static void removeAll(Element parent, String name)
	{
		// Children are collected first, so removing them does not disturb the sibling walk.
		for (Element child : getChildren(parent, name))
		{
			parent.removeChild(child);
		}
	}

	public static Element findFirstChild(Element parent, String name)
	{
		List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> getChildren(Element parent, String name)
	{
		List<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// Compares the local name, or the node name for nodes made without namespace. The
			// namespace is ignored, so "item" in any namespace matches.
			String childName = (child.getLocalName() == null) ? child.getNodeName() : child.getLocalName();
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(childName))
			{
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * The attribute in that namespace, else the attribute without namespace, else null.
	 */
	public static String getAttribute(String namespaceURI, Element element, String localName)
	{
		// When both exist, the namespaced attribute wins, even with an empty value.
		if (element.hasAttributeNS(namespaceURI, localName))
		{
			return element.getAttributeNS(namespaceURI, localName);
		}
		return element.hasAttribute(localName) ? element.getAttribute(localName) : null;
	}

	/**
	 * The values of one attribute on every element of one name, in document order.
	 */
	public static Collection<String> getAttributes(Node node, String elementNamespaceURI, String elementLocalName,
			String attributeNamespaceURI, String attributeLocalName)
	{
		// Any node other than a Document must be an Element. An element's search covers only its
		// descendants, never the element itself.
		NodeList elements = (node instanceof Document)
				? ((Document) node).getElementsByTagNameNS(elementNamespaceURI, elementLocalName)
				: ((Element) node).getElementsByTagNameNS(elementNamespaceURI, elementLocalName);
		Collection<String> values = new ArrayList<String>();
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			if (element.hasAttributeNS(attributeNamespaceURI, attributeLocalName))
			{
				values.add(element.getAttributeNS(attributeNamespaceURI, attributeLocalName));
			}
		}
		return values;
	}

	/**
	 * Declares the namespace of an unprefixed root element as default namespace, and an empty
	 * default namespace on each xforms:instance without one, so that nodes moved into or out of
	 * the document keep their namespaces.
	 */
	public static void setDefaultNamespace(Document document)
	{
		Element root = document.getDocumentElement();
		// A prefixed root, or one that already carries "xmlns", is left unchanged.
		if (root.getPrefix() == null && root.getNamespaceURI() != null && !root.hasAttribute("xmlns"))
		{
			root.setAttributeNS(XMLNS_NAMESPACE, "xmlns", root.getNamespaceURI());
		}
		NodeList instances = document.getElementsByTagNameNS(XFORMS_NAMESPACE, "instance");
		for (int i = 0; i < instances.getLength(); i++)
		{
			Element instance = (Element) instances.item(i);
			if (!instance.hasAttribute("xmlns"))
			{
				// Keeps unprefixed instance data in no namespace when the root declares a default
				// namespace. An instance already carrying "xmlns" keeps its own value.
				instance.setAttributeNS(XMLNS_NAMESPACE, "xmlns", "");
			}
		}
	}
}
