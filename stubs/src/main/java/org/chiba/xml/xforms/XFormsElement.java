// Stand-in for the XForms engine (org.chiba): root of every engine object; each wraps one element of the form DOM.
package org.chiba.xml.xforms;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

public abstract class XFormsElement
{
	public static final String XFORMS_NS = "http://www.w3.org/2002/xforms";
	public static final String EVENTS_NS = "http://www.w3.org/2001/xml-events";
	public static final String CHIBA_NS = "http://chiba.sourceforge.net/xforms";

	protected Element element;
	protected Model model;
	protected Container container;
	protected String id;

	public XFormsElement(Element element, Model model)
	{
		this.element = element;
		this.model = model;
		this.container = model != null ? model.getContainer() : Container.getContainer(element.getOwnerDocument());
		this.id = getXFormsAttribute(element, "id");
	}

	public void init() throws XFormsException
	{
	}

	public Element getElement()
	{
		return this.element;
	}

	public String getId()
	{
		return this.id;
	}

	public Model getModel()
	{
		return this.model;
	}

	public Container getContainerObject()
	{
		return this.container;
	}

	/**
	 * Returns the object of the nearest ancestor element that has one, or null at the top.
	 */
	public XFormsElement getParentObject()
	{
		for (Node node = this.element.getParentNode(); node instanceof NodeImpl; node = node.getParentNode())
		{
			Object data = ((NodeImpl) node).getUserData();
			if (data instanceof XFormsElement)
			{
				return (XFormsElement) data;
			}
		}
		return null;
	}

	/**
	 * Returns the instance node this element binds its descendants to, or null.
	 */
	public Node getBoundNode()
	{
		return null;
	}

	/**
	 * Returns the in-scope evaluation context: the bound node of the nearest ancestor that has one
	 * in this element's model, else the root element of the model's default instance.
	 */
	public Node getContextNode()
	{
		for (Node node = this.element.getParentNode(); node instanceof NodeImpl; node = node.getParentNode())
		{
			Object data = ((NodeImpl) node).getUserData();
			if (data instanceof XFormsElement)
			{
				Node bound = ((XFormsElement) data).getBoundNode();
				if (bound != null && Instance.of(bound) != null && Instance.of(bound).getModel() == this.model)
				{
					return bound;
				}
			}
		}
		Instance instance = this.model == null ? null : this.model.getDefaultInstance();
		if (instance == null)
		{
			return null;
		}
		Document document = instance.getInstanceDocument();
		return document.getDocumentElement() != null ? document.getDocumentElement() : document;
	}

	/**
	 * The default action run after an event dispatched to this element was not cancelled.
	 */
	protected void performDefault(Event event) throws XFormsException
	{
	}

	public String getXFormsAttribute(String name)
	{
		return getXFormsAttribute(this.element, name);
	}

	/**
	 * Reads an XForms attribute written plain or in the XForms namespace; null if absent.
	 */
	public static String getXFormsAttribute(Element element, String name)
	{
		if (element.hasAttribute(name))
		{
			return element.getAttribute(name);
		}
		if (element.hasAttributeNS(XFORMS_NS, name))
		{
			return element.getAttributeNS(XFORMS_NS, name);
		}
		return null;
	}

	/**
	 * Creates an element in the XForms namespace, with the prefix of this element when it is an
	 * XForms element.
	 */
	protected Element createXFormsElement(String localName)
	{
		String prefix = XFORMS_NS.equals(this.element.getNamespaceURI()) ? this.element.getPrefix() : "xforms";
		return this.element.getOwnerDocument().createElementNS(XFORMS_NS, prefix == null ? localName : prefix + ":" + localName);
	}

	public String toString()
	{
		return "<" + this.element.getNodeName() + (this.id != null ? " id=\"" + this.id + "\"" : "") + "/>";
	}
}
