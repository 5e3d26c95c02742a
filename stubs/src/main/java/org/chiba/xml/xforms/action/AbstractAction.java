// Stand-in for the XForms engine (org.chiba): base of the actions; listens for its event and runs with deferred updates.
package org.chiba.xml.xforms.action;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.chiba.xml.xforms.Bind;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class AbstractAction extends XFormsElement implements XFormsAction, EventListener
{
	private static final Logger LOGGER = Logger.getLogger(AbstractAction.class);

	/** the element whose event runs this action */
	protected EventTarget target;

	public AbstractAction(Element element, Model model)
	{
		super(element, model);
	}

	public abstract boolean perform() throws XFormsException;

	public void register(EventTarget observer, String event, boolean capture)
	{
		this.target = observer;
		observer.addEventListener(event, this, capture);
	}

	/**
	 * Performs the action; the updates it asks for run when the outermost action ends. Failures
	 * are logged, since the DOM drops what a listener throws.
	 */
	public void handleEvent(Event event)
	{
		this.container.enterAction();
		try
		{
			perform();
		}
		catch (Exception e)
		{
			LOGGER.error(this + " failed: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				this.container.leaveAction();
			}
			catch (Exception e)
			{
				LOGGER.error("Deferred update after " + this + " failed: " + e.getMessage(), e);
			}
		}
	}

	public void setDeferredRevalidate(String modelId, boolean deferred)
	{
		XFormsElement model = this.container.lookup(modelId);
		if (model instanceof Model)
		{
			((Model) model).setDeferredRevalidate(deferred);
		}
	}

	/**
	 * The model named by the model attribute, else the action's model.
	 */
	protected Model getTargetModel() throws XFormsException
	{
		String modelId = getXFormsAttribute("model");
		return modelId == null ? this.model : this.container.getModel(modelId);
	}

	/**
	 * The nodes of the bind attribute, else those the expression attribute selects from the
	 * in-scope context.
	 */
	protected List<Node> getTargetNodes(String attribute) throws XFormsException
	{
		String bindId = getXFormsAttribute("bind");
		if (bindId != null)
		{
			XFormsElement bind = this.container.lookup(bindId);
			if (!(bind instanceof Bind))
			{
				throw new XFormsBindingException("No bind with id '" + bindId + "' at " + this, this.target, bindId);
			}
			return new ArrayList<Node>(((Bind) bind).getNodes());
		}
		String expression = getXFormsAttribute(attribute);
		Node context = getContextNode();
		if (expression == null || context == null)
		{
			return new ArrayList<Node>();
		}
		return Instance.of(context).getNodes(context, expression);
	}

	/**
	 * The object with the id in the attribute.
	 */
	protected XFormsElement getTargetObject(String attribute) throws XFormsException
	{
		String id = getXFormsAttribute(attribute);
		XFormsElement object = this.container.lookup(id);
		if (object == null)
		{
			throw new XFormsBindingException("No element with id '" + id + "' at " + this, this.target, id);
		}
		return object;
	}

	/**
	 * Runs the model's update cycle now, as insert and delete do before announcing the change.
	 */
	protected void update(Model model) throws XFormsException
	{
		model.rebuild();
		model.recalculate();
		model.revalidate();
		model.refresh();
	}

	/**
	 * The value of "at" (from 1) within the nodeset; the last node by default.
	 */
	protected int getAtPosition(List<Node> nodes) throws XFormsException
	{
		String at = getXFormsAttribute("at");
		if (at == null)
		{
			return nodes.size();
		}
		Node context = getContextNode();
		double position = Double.parseDouble(Instance.of(context).getModelItem(context).evaluateString("number(" + at + ")"));
		return Double.isNaN(position) ? nodes.size() : (int) Math.max(1, Math.min(Math.round(position), nodes.size()));
	}
}
