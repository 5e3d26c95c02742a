package com.seldevia.xforms.web.layout;

import com.seldevia.tools.xml.FormsXMLUtil;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a layout document. The layout is a tree of widget elements, one per form control, in no
 * namespace; the first widget in document order is the root widget:
 *
 *   <widget name="order" type="group" style="width:40em" class="form">
 *     <label orientation="top" style="" class="caption"/>
 *     <widget name="country" type="select1" constraints="1,3,ltr">
 *       <label orientation="left" class="caption"/>
 *       <subcontrols class="choices">
 *         <subcontrol constraints="0,0" class="choice"/>
 *       </subcontrols>
 *     </widget>
 *   </widget>
 *
 * name is the id of the form control, type a WIDGET name in any case (UNKNOWN when missing or
 * unknown); style, class and constraints are passed on as they are.
 */
public class LayoutDocumentLoader
{
	public LayoutDocumentLoader()
	{
	}

	/**
	 * Returns a LayoutDocumentImpl.
	 */
	public Document openDocument(InputStream in) throws SAXException, IOException
	{
		// The parsed document has plain elements. Importing into a LayoutDocumentImpl rebuilds the
		// tree through its createElementNS, which gives WidgetElement and LayoutSubControlElement
		// nodes.
		Document parsed = FormsXMLUtil.parseDocument(in);
		LayoutDocumentImpl document = new LayoutDocumentImpl();
		// Only the document element is copied, so nodes outside it, such as a doctype or top-level
		// comments, are left behind.
		document.appendChild(document.importNode(parsed.getDocumentElement(), true));
		return document;
	}
}
