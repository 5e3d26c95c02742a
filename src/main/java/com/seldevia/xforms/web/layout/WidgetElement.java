/*
 * Reads one widget of a layout document: its own name, type, style and class attributes, and those
 * of its first label and first subcontrols child. A missing attribute or child comes back as an
 * empty string. The type maps through WIDGET.forName, so an absent or unrecognised type gives
 * UNKNOWN. Nested widgets are found by a depth-first walk that stops at each widget, so callers
 * walk the layout one level at a time.
 */
package com.seldevia.xforms.web.layout;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The layout of one form control: its own style, its caption (label child), its sub-controls
 * (subcontrols child) and the widgets nested in it.
 */
public class WidgetElement extends ElementNSImpl
{
	private static final long serialVersionUID = 1L;

	protected WidgetElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName)
	{
		super(ownerDocument, namespaceURI, qualifiedName);
	}

	public String getUIControlName()
	{
		return getAttribute("name");
	}

	public WIDGET getWidget()
	{
		return WIDGET.forName(getAttribute("type"));
	}

	public String getCssStyle()
	{
		return getAttribute("style");
	}

	public String getCssClasses()
	{
		return getAttribute("class");
	}

	public String getLabelOrientation()
	{
		return getChildAttribute(LayoutDocumentImpl.LABEL, "orientation");
	}

	public String getLabelCssStyle()
	{
		return getChildAttribute(LayoutDocumentImpl.LABEL, "style");
	}

	public String getLabelCssClasses()
	{
		return getChildAttribute(LayoutDocumentImpl.LABEL, "class");
	}

	public String getSubControlsCssStyle()
	{
		return getChildAttribute(LayoutDocumentImpl.SUBCONTROLS, "style");
	}

	public String getSubControlsCssClasses()
	{
		return getChildAttribute(LayoutDocumentImpl.SUBCONTROLS, "class");
	}

	/**
	 * The subcontrol elements of the subcontrols child, in document order.
	 */
	public List<LayoutSubControlElement> getSubControlElements()
	{
		List<LayoutSubControlElement> subControls = new ArrayList<LayoutSubControlElement>();
		Element holder = getChild(LayoutDocumentImpl.SUBCONTROLS);
		// A widget without a subcontrols child gives an empty list. Only children that are
		// LayoutSubControlElement instances are kept, so any other nodes in the holder are
		// skipped.
		for (Node node = holder == null ? null : holder.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof LayoutSubControlElement)
			{
				subControls.add((LayoutSubControlElement) node);
			}
		}
		return subControls;
	}

	/**
	 * The nearest widgets inside this one, in document order.
	 */
	public List<WidgetElement> getChildWidgetElements()
	{
		List<WidgetElement> widgets = new ArrayList<WidgetElement>();
		addChildWidgets(this, widgets);
		return widgets;
	}

	/**
	 * Builds the whole list again on each call.
	 */
	public int getChildWidgetCount()
	{
		return getChildWidgetElements().size();
	}

	/**
	 * Descends through non-widget nodes such as label or wrapper elements, but never into a widget
	 * it has added. For widget > div > widget A > widget B the result is [A].
	 */
	private static void addChildWidgets(Node parent, List<WidgetElement> widgets)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof WidgetElement)
			{
				widgets.add((WidgetElement) node);
			}
			else
			{
				addChildWidgets(node, widgets);
			}
		}
	}

	/**
	 * Matches on local name only, in any namespace, and returns the first matching child.
	 */
	private Element getChild(String localName)
	{
		for (Node node = getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && localName.equals(node.getLocalName()))
			{
				return (Element) node;
			}
		}
		return null;
	}

	private String getChildAttribute(String localName, String attribute)
	{
		Element child = getChild(localName);
		return child == null ? "" : child.getAttribute(attribute);
	}
}
