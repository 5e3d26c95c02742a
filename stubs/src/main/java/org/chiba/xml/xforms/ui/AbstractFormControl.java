// Stand-in for the XForms engine (org.chiba): a form control; its value is the value of its bound node.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractFormControl extends BoundElement
{
	public AbstractFormControl(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		initializeInstanceNode();
		initializeElementState();
		initializeChildren();
		initializeActions();
	}

	/**
	 * Values and states are put on the element when the form is rendered, so nothing is done here.
	 */
	protected void initializeElementState() throws XFormsException
	{
	}

	public String getValue()
	{
		return getInstanceValue();
	}

	/**
	 * Sets the value of the bound node (readonly and missing nodes are left alone) and runs the
	 * value-change sequence.
	 */
	public void setValue(String value) throws XFormsException
	{
		Node node = getBoundNode();
		if (node == null)
		{
			return;
		}
		ModelItem item = Instance.of(node).getModelItem(node);
		if (item.isReadonly() || (value == null ? "" : value).equals(item.getValue()))
		{
			return;
		}
		Instance.of(node).setNodeValue(node, value);
		dispatchValueChangeSequence();
	}

	/**
	 * Recalculates, revalidates and refreshes the model, now or at the end of the running action.
	 */
	protected void dispatchValueChangeSequence() throws XFormsException
	{
		this.model.setDeferredRecalculate(true);
		this.model.setDeferredRevalidate(true);
		this.model.setDeferredRefresh(true);
		this.container.runDeferredUpdates();
	}

	/**
	 * The text of the xforms:label child, or null.
	 */
	public String getLabel()
	{
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && XFormsElement.XFORMS_NS.equals(node.getNamespaceURI()) && "label".equals(node.getLocalName()))
			{
				return node.getTextContent().trim();
			}
		}
		return null;
	}

	/**
	 * The event of the first xforms:action child (ev:event, else event), or null.
	 */
	public String getAction()
	{
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && XFormsElement.XFORMS_NS.equals(node.getNamespaceURI()) && "action".equals(node.getLocalName()))
			{
				String event = ((Element) node).getAttributeNS(XFormsElement.EVENTS_NS, "event");
				if (event.length() == 0)
				{
					event = ((Element) node).getAttribute("event");
				}
				return event.length() == 0 ? null : event;
			}
		}
		return null;
	}
}
