/*
 * Helpers for loading, writing and walking DOM trees. Both serialize and prettyPrintDOM send the
 * node through write, which uses a JAXP identity transformer with UTF-8 output. Before writing,
 * prettyPrintDOM may add an xsi namespace declaration to the root, which changes the caller's
 * tree. Child lookup and removal match on namespace and local name through matches.
 * getElementsById walks the whole tree under the document element. The class holds no state, and
 * each write builds a fresh transformer.
 */
package com.seldevia.tools.util;

import com.seldevia.tools.xml.FormsXMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers: loading, writing and child lookup by namespace and local name.
 */
public final class DOMUtility
{
	/**
	 * The XML Schema instance namespace, which prettyPrintDOM binds to the "xsi" prefix on the
	 * root element.
	 */
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	private DOMUtility()
	{
	}

	public static Document loadDocument(InputStream in) throws SAXException, IOException
	{
		return FormsXMLUtil.parseDocument(in);
	}

	/**
	 * Writes the node as UTF-8 XML; an element is written with the namespace declarations it needs
	 * to stand alone.
	 */
	public static void serialize(OutputStream out, Node node) throws IOException
	{
		try
		{
			write(node, out, false);
		}
		catch (TransformerException e)
		{
			// Wrapping the TransformerException lets callers deal with one checked IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Writes the node as indented UTF-8 XML. An "xsi:" attribute set without namespace gets its
	 * prefix declared on the root element, so the output parses with namespaces on.
	 */
	public static void prettyPrintDOM(Node node, OutputStream out)
	{
		// A Document is inspected through its document element; any other node is cast to Element.
		Element root = (node instanceof Document) ? ((Document) node).getDocumentElement() : (Element) node;
		// The declaration is added only when the root has none and some attribute below it was set
		// without a namespace but is named like "xsi:nil". It is added to the caller's tree, not
		// to a copy.
		if (root != null && !root.hasAttribute("xmlns:xsi") && hasPlainXsiAttribute(root))
		{
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI_NAMESPACE);
		}
		try
		{
			write(node, out, true);
		}
		catch (TransformerException e)
		{
			// The exception is rethrown unchecked, so prettyPrintDOM declares no exceptions.
			throw new IllegalStateException(e);
		}
	}

	private static boolean hasPlainXsiAttribute(Element element)
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr attribute = (Attr) attributes.item(i);
			// A null namespace URI means the attribute was created without a namespace, for
			// example with setAttribute("xsi:nil", "true").
			if (attribute.getNamespaceURI() == null && attribute.getName().startsWith("xsi:"))
			{
				return true;
			}
		}
		// The search goes depth first and stops at the first match.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && hasPlainXsiAttribute((Element) child))
			{
				return true;
			}
		}
		return false;
	}

	private static void write(Node node, OutputStream out, boolean indent) throws TransformerException
	{
		// newTransformer() with no stylesheet copies the source unchanged, so only the output
		// properties shape the text.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (indent)
		{
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This indent-amount key is read by the JDK's Xalan-based transformer. Without it,
			// INDENT alone may give no visible indentation.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		transformer.transform(new DOMSource(node), new StreamResult(out));
	}

	public static ByteArrayOutputStream getByteArrayOutputStream(Document document) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(out, document);
		return out;
	}

	/**
	 * The first child element with that namespace and local name, or null.
	 */
	public static Element getChild(Element parent, String namespaceURI, String localName)
	{
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (matches(child, namespaceURI, localName))
			{
				return (Element) child;
			}
		}
		return null;
	}

	public static List<Element> getChildren(Element parent, String namespaceURI, String localName)
	{
		List<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (matches(child, namespaceURI, localName))
			{
				children.add((Element) child);
			}
		}
		return children;
	}

	private static boolean matches(Node node, String namespaceURI, String localName)
	{
		// Only element nodes match. A null namespaceURI matches only nodes without a namespace,
		// and a node created without namespace support has a null local name, so it never matches.
		return node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
				&& ((namespaceURI == null) ? node.getNamespaceURI() == null : namespaceURI.equals(node.getNamespaceURI()));
	}

	public static String getContent(Node node)
	{
		return node.getTextContent();
	}

	/**
	 * Replaces the content of the node by one CDATA section holding the value.
	 */
	public static void setCDATAContent(Node node, String value)
	{
		removeAllChildren(node);
		// A null value becomes an empty CDATA section, so the node always ends with exactly one
		// child.
		node.appendChild(node.getOwnerDocument().createCDATASection((value == null) ? "" : value));
	}

	/**
	 * Every element whose "id" attribute, in any namespace, equals the id.
	 */
	public static List<Element> getElementsById(Document document, String id)
	{
		List<Element> elements = new ArrayList<Element>();
		addElementsById(document.getDocumentElement(), id, elements);
		return elements;
	}

	private static void addElementsById(Element element, String id, List<Element> elements)
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			// An attribute created without a namespace has a null local name, so its node name is
			// compared instead. With a namespace, "xml:id" also counts as "id".
			String name = (attribute.getLocalName() == null) ? attribute.getNodeName() : attribute.getLocalName();
			if ("id".equals(name) && attribute.getNodeValue().equals(id))
			{
				elements.add(element);
				// The break makes sure an element carrying two matching id attributes is added
				// only once.
				break;
			}
		}
		// Descendants are searched even after a match, so nested elements with the same id are
		// collected too, in document order.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				addElementsById((Element) child, id, elements);
			}
		}
	}

	public static void removeChildren(Element element)
	{
		removeAllChildren(element);
	}

	public static void removeChildren(Element parent, String namespaceURI, String localName)
	{
		// The children are gathered into a list first. Removing them while following
		// getNextSibling would end the walk at the first removed node.
		for (Element child : getChildren(parent, namespaceURI, localName))
		{
			parent.removeChild(child);
		}
	}

	public static void removeAllChildren(Node node)
	{
		// Removing the first child until none are left empties any kind of node, whatever its
		// content.
		while (node.hasChildNodes())
		{
			node.removeChild(node.getFirstChild());
		}
	}
}
