// Stand-in for the XForms engine (org.chiba): the xforms:itemset element; its items are generated from the nodeset when the form is rendered.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Itemset extends AbstractUIElement
{
	public Itemset(Element element, Model model)
	{
		super(element, model);
	}

	/**
	 * The label and value children are templates, so nothing below the itemset is initialized.
	 */
	public void init() throws XFormsException
	{
	}

	/**
	 * Replaces the generated items with one xforms:item (chiba:generated="true") per node of the
	 * nodeset, its label and value taken from the templates relative to the node.
	 */
	public void generateItems() throws XFormsException
	{
		Node next;
		for (Node node = this.element.getFirstChild(); node != null; node = next)
		{
			next = node.getNextSibling();
			if (node instanceof Element && ((Element) node).hasAttributeNS(CHIBA_NS, "generated"))
			{
				this.element.removeChild(node);
			}
		}
		XFormsElement parent = getParentObject();
		Node context = parent != null && parent.getModel() == this.model ? parent.getContextNode() : null;
		if (context == null)
		{
			Instance instance = this.model.getDefaultInstance();
			Document document = instance == null ? null : instance.getInstanceDocument();
			context = document == null || document.getDocumentElement() == null ? document : document.getDocumentElement();
		}
		String nodeset = getXFormsAttribute("nodeset");
		if (context == null || nodeset == null)
		{
			return;
		}
		for (Node node : Instance.of(context).getNodes(context, nodeset))
		{
			Element item = createXFormsElement("item");
			item.setAttributeNS(CHIBA_NS, "chiba:generated", "true");
			item.appendChild(createPart("label", node));
			item.appendChild(createPart("value", node));
			this.element.appendChild(item);
		}
	}

	private Element createPart(String name, Node node) throws XFormsException
	{
		Element part = createXFormsElement(name);
		for (Node child = this.element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && XFORMS_NS.equals(child.getNamespaceURI()) && name.equals(child.getLocalName()))
			{
				String ref = getXFormsAttribute((Element) child, "ref");
				part.setTextContent(ref == null ? child.getTextContent() : Instance.of(node).getModelItem(node).evaluateString(ref));
				break;
			}
		}
		return part;
	}
}
