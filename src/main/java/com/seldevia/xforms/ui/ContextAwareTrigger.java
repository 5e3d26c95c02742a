package com.seldevia.xforms.ui;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.Trigger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A trigger that names the runtime event (dmxfm:runtime-event) it raises and whose hidden and readonly states follow expressions over the form data.
 */
public class ContextAwareTrigger extends Trigger implements IContextAwareControl
{
	public ContextAwareTrigger(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		super.init();
		// Same order as the switch: the trigger's own init first, then the hidden and readonly
		// expressions over the model's default instance.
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
	 * Gets the runtime event of the trigger, e.g. onClickSave, from its dmxfm:runtime-event child;
	 * null if it has none.
	 */
	public String getRuntimeEvent()
	{
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Matches by namespace and local name, so any prefix works. Only direct children are
			// searched, and the first match wins.
			if (node instanceof Element && ContextAwareControlUtil.DMXFM_NAMESPACE.equals(node.getNamespaceURI())
					&& "runtime-event".equals(node.getLocalName()))
			{
				// Surrounding whitespace is dropped. An empty element gives "", not null.
				return node.getTextContent().trim();
			}
		}
		return null;
	}
}
