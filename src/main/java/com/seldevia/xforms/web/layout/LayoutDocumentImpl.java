package com.seldevia.xforms.web.layout;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A layout document: its widget, subcontrol and other elements are WidgetElement,
 * LayoutSubControlElement and plain elements.
 */
public class LayoutDocumentImpl extends DocumentImpl
{
	private static final long serialVersionUID = 1L;

	static final String WIDGET = "widget";
	static final String LABEL = "label";
	static final String SUBCONTROLS = "subcontrols";
	static final String SUBCONTROL = "subcontrol";

	/**
	 * Only widget and subcontrol get their own classes; label, subcontrols and every other name
	 * stay plain elements.
	 */
	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		// The namespace is ignored: "lay:widget" and "widget" both give "widget". Without a colon,
		// indexOf returns -1, so the whole name is kept.
		String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
		if (WIDGET.equals(localName))
		{
			return new WidgetElement(this, namespaceURI, qualifiedName);
		}
		if (SUBCONTROL.equals(localName))
		{
			return new LayoutSubControlElement(this, namespaceURI, qualifiedName);
		}
		return super.createElementNS(namespaceURI, qualifiedName);
	}

	/**
	 * The first widget element in document order, or null.
	 */
	public WidgetElement getRootWidgetElement()
	{
		NodeList widgets = getElementsByTagNameNS("*", WIDGET);
		// The cast holds only for widgets built through createElementNS of this document.
		return widgets.getLength() > 0 ? (WidgetElement) widgets.item(0) : null;
	}
}
