// Stand-in for the XForms engine (org.chiba): a UI object bound to an instance node by ref (or nodeset) or bind.
package org.chiba.xml.xforms.ui;

import org.chiba.xml.xforms.Bind;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsBindingException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

public abstract class BoundElement extends AbstractUIElement
{
	/** id of the instance bound to; null for the model's default instance */
	protected String instanceId;
	/** absolute path of the bound node, e.g. /doc/title or /doc/rows[2]/cell */
	protected String locationPath;

	public BoundElement(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		initializeInstanceNode();
		super.init();
	}

	/**
	 * The attribute that holds the binding expression.
	 */
	protected String getBindingAttribute()
	{
		return "ref";
	}

	/**
	 * Resolves the binding: a bind id, else the binding expression from the in-scope context.
	 * A ref that selects nothing keeps its path, so that the node can be tested for later.
	 */
	protected void initializeInstanceNode() throws XFormsException
	{
		this.instanceId = null;
		this.locationPath = null;
		String bindId = getBindingId();
		if (bindId != null)
		{
			XFormsElement bind = this.container.lookup(bindId);
			if (!(bind instanceof Bind))
			{
				throw new XFormsBindingException("No bind with id '" + bindId + "' at " + this, (EventTarget) this.element, bindId);
			}
			this.model = bind.getModel();
			if (((Bind) bind).getNodes().isEmpty())
			{
				this.locationPath = ((Bind) bind).getLocationPath();
			}
			else
			{
				setBoundNode(((Bind) bind).getNodes().get(0));
			}
			return;
		}
		String ref = getXFormsAttribute(getBindingAttribute());
		if (ref == null)
		{
			return;
		}
		Node context = getContextNode();
		if (context == null)
		{
			return;
		}
		Object node = Instance.of(context).getPointer(context, ref).getNode();
		if (node instanceof Node)
		{
			setBoundNode((Node) node);
		}
		else
		{
			this.locationPath = ref.startsWith("/") ? ref : Instance.getPath(context) + "/" + ref;
		}
	}

	private void setBoundNode(Node node)
	{
		Instance instance = Instance.of(node);
		this.model = instance.getModel();
		this.instanceId = instance == this.model.getDefaultInstance() ? null : instance.getId();
		this.locationPath = Instance.getPath(node);
	}

	public boolean isBound()
	{
		return getBindingId() != null || getXFormsAttribute(getBindingAttribute()) != null;
	}

	/**
	 * The bind attribute of the element, else null.
	 */
	public String getBindingId()
	{
		String bind = getXFormsAttribute("bind");
		return bind == null || bind.length() == 0 ? null : bind;
	}

	public String getLocationPath()
	{
		return this.locationPath;
	}

	public String getInstanceId()
	{
		return this.instanceId;
	}

	public Instance getInstance()
	{
		return this.model.getInstance(this.instanceId);
	}

	/**
	 * The bound instance node, or null when the binding selects nothing.
	 */
	public Node getBoundNode()
	{
		if (this.locationPath == null || getInstance() == null)
		{
			return null;
		}
		Object node = getInstance().getInstanceContext().getPointer(this.locationPath).getNode();
		return node instanceof Node ? (Node) node : null;
	}

	public ModelItem getModelItem()
	{
		Node node = getBoundNode();
		return node == null ? null : Instance.of(node).getModelItem(node);
	}

	/**
	 * The value of the bound node, or null.
	 */
	public String getInstanceValue()
	{
		Node node = getBoundNode();
		return node == null ? null : Instance.getValue(node);
	}

	/**
	 * Separates the values of a multiple selection.
	 */
	public String getDelimiter()
	{
		return " ";
	}
}
