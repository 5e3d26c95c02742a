package com.seldevia.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Group;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A group whose hidden and readonly states follow expressions over the form data.
 */
public class ContextAwareGroup extends Group implements IContextAwareControl
{
	public ContextAwareGroup(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		super.init();
		// The base group is initialized first. Then paths are registered and both states computed
		// against the default instance.
		ContextAwareControlUtil.initialize(this, this.element, getModel().getDefaultInstance());
	}

	public String getHiddenExpression()
	{
		return ContextAwareControlUtil.getPropertyExpression(this.element, "hidden");
	}

	public String getReadonlyExpression()
	{
		return ContextAwareControlUtil.getPropertyExpression(this.element, "readonly");
	}

	public void compute()
	{
		ContextAwareControlUtil.compute(this, this.element, getModel().getDefaultInstance());
	}

	/**
	 * Checks whether the group lays out a table, that is, whether it directly holds a repeat
	 * (an xforms:repeat element or an element with repeat attributes).
	 */
	public boolean isTableGroup()
	{
		// Only direct children are checked. A repeat nested inside a deeper element does not make
		// the group a table.
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Either form counts: an XForms repeat element, or any element carrying the XForms
			// repeat-nodeset or repeat-bind attribute.
			if (node instanceof Element && ((XFormsElement.XFORMS_NS.equals(node.getNamespaceURI()) && "repeat".equals(node.getLocalName()))
					|| ((Element) node).hasAttributeNS(XFormsElement.XFORMS_NS, "repeat-nodeset")
					|| ((Element) node).hasAttributeNS(XFormsElement.XFORMS_NS, "repeat-bind")))
			{
				return true;
			}
		}
		return false;
	}
}
