// Stand-in for the XForms engine (org.chiba): base of the UI objects of the form DOM.
package org.chiba.xml.xforms.ui;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.Initializer;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractUIElement extends XFormsElement
{
	public AbstractUIElement(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		initializeChildren();
		initializeActions();
	}

	/**
	 * Creates and initializes the engine objects among the descendants.
	 */
	protected void initializeChildren() throws XFormsException
	{
		Initializer.initializeUIElements(this.model, this.element, getRepeatItemId());
	}

	/**
	 * Wires the action children to their events.
	 */
	protected void initializeActions() throws XFormsException
	{
		Initializer.initializeActionElements(this.model, this.element, getRepeatItemId());
	}

	/**
	 * The nearest enclosing repeat item, or null.
	 */
	public RepeatItem getRepeatItem()
	{
		for (Node node = this.element.getParentNode(); node instanceof NodeImpl; node = node.getParentNode())
		{
			if (((NodeImpl) node).getUserData() instanceof RepeatItem)
			{
				return (RepeatItem) ((NodeImpl) node).getUserData();
			}
		}
		return null;
	}

	public boolean isRepeated()
	{
		return getRepeatItem() != null;
	}

	public String getRepeatItemId()
	{
		RepeatItem item = getRepeatItem();
		return item == null ? null : item.getId();
	}

	/**
	 * The id of the element in the repeat prototype this one was cloned from (its own id outside
	 * repeats).
	 */
	public String getOriginalId()
	{
		return this.container.getOriginalId(this.id);
	}
}
