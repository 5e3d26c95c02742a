package com.seldevia.xforms.web.layout;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

/**
 * The layout of one part of a control, such as one choice of a radio group.
 */
public class LayoutSubControlElement extends ElementNSImpl
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built by LayoutDocumentImpl.createElementNS for every element whose local name is
	 * subcontrol.
	 */
	protected LayoutSubControlElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName)
	{
		super(ownerDocument, namespaceURI, qualifiedName);
	}

	public String getCssStyle()
	{
		// A missing attribute gives "", not null.
		return getAttribute("style");
	}

	public String getCssClasses()
	{
		return getAttribute("class");
	}
}
