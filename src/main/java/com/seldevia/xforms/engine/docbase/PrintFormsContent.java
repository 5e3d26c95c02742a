package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.ODFContentUtility;
import com.seldevia.tools.util.StringUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides XPath access to the XForms instance data embedded in an ODT document.
 */
public class PrintFormsContent {

	/**
	 * Stays null when init fails, so every public query method then throws NullPointerException
	 * instead of reporting the missing instance.
	 */
	private JXPathContext contentContext = null;
	private ByteArrayInputStream odtInputStream = null;
	private ByteArrayInputStream instanceStream = null;
	private Document instanceDoc;
	public PrintFormsContent(ByteArrayInputStream odtInputStream) {
		this.odtInputStream = odtInputStream;
		init();
	}

	/*
	 * Loads the "dm_data" instance of "Model 1" from the odt file, falling back
	 * to "Instance 1" if it does not exist.
	 */
	private void init()
	{
		// Any failure, including a missing instance, is logged and swallowed; the constructor
		// never throws.
		try {
			ByteArrayInputStream masterInputStrem = ODFContentUtility
					.getXMLInstance(
							StringUtility.getOutputStream(this.odtInputStream),
							"Model 1", "dm_data");
			// The ODT stream is handed to the utility a second time here, so the fallback relies
			// on that call reading it from the beginning again.
			if (masterInputStrem == null)
				masterInputStrem = ODFContentUtility.getXMLInstance(StringUtility
						.getOutputStream(this.odtInputStream), "Model 1",
						"Instance 1");

			Document document = DOMUtility.loadDocument(masterInputStrem);

			// Only the first child of the loaded document is reserialized, so a leading comment or
			// processing instruction would be taken in place of the instance element.
			Node rootNode = document.getFirstChild();
			ByteArrayOutputStream bosXforms = new ByteArrayOutputStream();

			DOMUtility.serialize(bosXforms, rootNode);
			// The instance is reparsed from its own bytes so that instanceDoc owns its nodes
			// independently of the ODT document.
			instanceStream = StringUtility.getInputStream(bosXforms);

			try {
				instanceDoc = DOMUtility.loadDocument(this.instanceStream);
				this.contentContext = JXPathContext.newContext(instanceDoc);
				
			} catch (SAXException se) {
				DfLogger.error(se, se.getMessage(), null, null);
			}
		} catch (Exception e) {

			DfLogger.error(e, e.getMessage(), null, null);
		}

	}

	/**
	 * Tests for existence of node set given xpath.
	 * 
	 * @param xpath
	 *            the xpath identifying the nodeset to test
	 * @return true if the specified nodeset is not empty
	 */
	private boolean existsNode(String xpath) {
		return countNodeset(xpath) > 0;
	}

	/**
	 * Counts nodeset given xpath.
	 * 
	 * @param xpath
	 *            the xpath identifying the nodeset to count
	 * @return count of nodes in the specified nodeset
	 */
	public int countNodeset(String xpath) {
		// The xpath is spliced into count(...), so it must be a complete expression; a union or
		// trailing predicate still counts as one nodeset.
		return ((Integer) this.contentContext.getValue("count(" + xpath + ")",
				Integer.class)).intValue();
	}

	/**
	 * Returns an Iterator of JXPath pointers of the nodeset identified by the
	 * given xpath.
	 * 
	 * @param xpath
	 *            the xpath identifying the nodeset to retrieve
	 * @return an Iterator of JXPath pointers of the given nodeset
	 */
	public Iterator getPointerIterator(String xpath) {
		return this.contentContext.iteratePointers(xpath);
	}

	/**
	 * Evaluates given XPath and returns a string value.
	 * 
	 * @param xpath
	 *            the XPath to evaluate
	 * @return the first text or CDATA child of the node, otherwise its text
	 *         content; null if the node does not exist
	 */
	public String getNodeValue(String xpath) {
		if (!existsNode(xpath))
			return null;

		// Only the first matching node is read, even when the xpath selects several.
		Node node = ((Node) this.contentContext.getPointer(xpath).getNode());

		NodeList children = node.getChildNodes();

		int children_len = children.getLength();
		Node textNode;
		// Returns the first direct text or CDATA child, so for mixed content like a<b/>c only "a"
		// comes back.
		for (int i = 0; i < children_len; i++) {
			textNode = children.item(i);

			if ((Node.TEXT_NODE == textNode.getNodeType())
					|| (Node.CDATA_SECTION_NODE == textNode.getNodeType())) {
				return textNode.getNodeValue();
			}
		}
		// Reached for elements with no direct text, which yields the concatenated text of all
		// descendants, or an empty string.
		return node.getTextContent();
	}

	/**
	 * Updates nodes identified by given XPath with the given value.
	 * 
	 * @param xpath
	 *            the XPath to evaluate
	 * @param value
	 *            the value(s) to insert
	 * @exception XFormsException
	 *                if any error occurs
	 */
	public void setNodeValue(String xpath, String value) throws XFormsException {
		// A missing path is silently ignored; nodes are never created here.
		if (!existsNode(xpath))
			return;

		Iterator liter = this.contentContext
				.iteratePointers(xpath);
		while (liter.hasNext()) {
			Node node = (Node) ((Pointer) liter.next()).getNode();
			// setTextContent replaces all existing children, including nested elements, with one
			// text node.
			node.setTextContent(value);
		}

	}

	public Document getInstanceDocument() {
		return instanceDoc;
	}

}
