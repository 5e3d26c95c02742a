// Stand-in for the XForms engine (org.chiba): an XForms model with its instances, binds, model items and update cycle.
package org.chiba.xml.xforms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.jxpath.ExpressionContext;
import org.apache.commons.jxpath.Function;
import org.apache.commons.jxpath.Functions;
import org.apache.commons.jxpath.ri.InfoSetUtil;
import org.apache.xerces.dom.ElementImpl;
import org.chiba.xml.xforms.constraints.CalculateVertex;
import org.chiba.xml.xforms.constraints.MainDependencyGraph;
import org.chiba.xml.xforms.constraints.Validator;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.chiba.xml.xforms.ui.AbstractUIElement;
import org.chiba.xml.xforms.ui.BoundElement;
import org.chiba.xml.xforms.ui.Repeat;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class Model extends XFormsElement
{
	private List instances = new ArrayList();
	private List bindings = new ArrayList();
	private List<ModelItem> boundItems = new ArrayList<ModelItem>();
	private MainDependencyGraph mainGraph;
	private Validator validator;
	private Set<Node> changed = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());
	private boolean deferredRebuild;
	private boolean deferredRecalculate;
	private boolean deferredRevalidate;
	private boolean deferredRefresh;
	private Functions functions;

	public Model(Element element)
	{
		super(element, null);
		this.model = this;
	}

	/**
	 * Creates instances, submissions and binds, wires the model's actions, then rebuilds,
	 * recalculates and revalidates.
	 */
	public void init() throws XFormsException
	{
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && XFORMS_NS.equals(node.getNamespaceURI()) && ((ElementImpl) node).getUserData() == null)
			{
				String name = node.getLocalName();
				if ("instance".equals(name) || "submission".equals(name))
				{
					XFormsElement child = this.container.getElementFactory().createXFormsElement((Element) node, this);
					this.container.register(child);
					child.init();
					if (child instanceof Instance)
					{
						this.instances.add(child);
					}
				}
			}
		}
		initializeBinds(this.element);
		Initializer.initializeActionElements(this, this.element, null);
		rebuild();
		recalculate();
		revalidate();
	}

	/**
	 * Creates the objects of the bind elements under the parent that have none yet.
	 */
	void initializeBinds(Element parent) throws XFormsException
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && XFORMS_NS.equals(node.getNamespaceURI()) && "bind".equals(node.getLocalName()))
			{
				if (((ElementImpl) node).getUserData() == null)
				{
					Bind bind = (Bind) this.container.getElementFactory().createXFormsElement((Element) node, this);
					this.container.register(bind);
					this.bindings.add(bind);
				}
				initializeBinds((Element) node);
			}
		}
	}

	public Container getContainer()
	{
		return this.container;
	}

	/**
	 * Returns the instance with the id; a null or empty id gives the default instance. Null if
	 * there is none.
	 */
	public Instance getInstance(String id)
	{
		if (id == null || id.length() == 0)
		{
			return getDefaultInstance();
		}
		for (Iterator it = this.instances.iterator(); it.hasNext();)
		{
			Instance instance = (Instance) it.next();
			if (id.equals(instance.getId()))
			{
				return instance;
			}
		}
		return null;
	}

	public Instance getDefaultInstance()
	{
		return this.instances.isEmpty() ? null : (Instance) this.instances.get(0);
	}

	/**
	 * Adds an empty xforms:instance with the id under the model element.
	 */
	public Instance addInstance(String id) throws XFormsException
	{
		Element instanceElement = createXFormsElement("instance");
		instanceElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "");
		if (id != null)
		{
			instanceElement.setAttribute("id", id);
		}
		this.element.appendChild(instanceElement);
		Instance instance = new Instance(instanceElement, this);
		((ElementImpl) instanceElement).setUserData(instance);
		this.container.register(instance);
		instance.init();
		this.instances.add(instance);
		return instance;
	}

	public MainDependencyGraph getMainGraph()
	{
		return this.mainGraph;
	}

	public Validator getValidator()
	{
		if (this.validator == null)
		{
			this.validator = createValidator();
		}
		return this.validator;
	}

	/**
	 * The validator this model checks its items with.
	 */
	protected Validator createValidator()
	{
		return new Validator();
	}

	/**
	 * Every bind of this model, nested ones included.
	 */
	public List getBindings()
	{
		return this.bindings;
	}

	/**
	 * Applies the binds to the instance nodes again and rebuilds the dependency graph.
	 */
	public void rebuild() throws XFormsException
	{
		for (Iterator it = this.instances.iterator(); it.hasNext();)
		{
			((Instance) it.next()).clearBinds();
		}
		this.boundItems = new ArrayList<ModelItem>();
		for (Iterator it = this.bindings.iterator(); it.hasNext();)
		{
			Bind bind = (Bind) it.next();
			if (bind.getElement().getParentNode() == this.element)
			{
				bind.apply(null);
			}
		}
		this.mainGraph = new MainDependencyGraph();
		this.mainGraph.build(this.boundItems);
		this.deferredRebuild = false;
	}

	void addBoundItem(ModelItem item)
	{
		if (!this.boundItems.contains(item))
		{
			this.boundItems.add(item);
		}
	}

	/**
	 * Runs the calculations in dependency order, then computes readonly, relevant and required.
	 */
	public void recalculate() throws XFormsException
	{
		if (this.mainGraph != null)
		{
			for (Iterator it = this.mainGraph.getCalculationOrder().iterator(); it.hasNext();)
			{
				CalculateVertex vertex = (CalculateVertex) it.next();
				ModelItem item = vertex.getModelItem();
				if (item.getNode().getParentNode() != null || item.getNode() instanceof org.w3c.dom.Attr)
				{
					item.getInstance().setNodeValue(item.getNode(), item.evaluateString(vertex.getExpression()));
				}
			}
		}
		for (ModelItem item : this.boundItems)
		{
			item.computeProperties();
		}
		this.deferredRecalculate = false;
	}

	/**
	 * Validates every item of every instance with the model's validator.
	 */
	public void revalidate() throws XFormsException
	{
		for (Iterator it = this.instances.iterator(); it.hasNext();)
		{
			for (Iterator items = ((Instance) it.next()).iterateModelItems(); items.hasNext();)
			{
				getValidator().validate((ModelItem) items.next());
			}
		}
		this.deferredRevalidate = false;
	}

	/**
	 * Brings the UI of this model up to date: repeats follow their nodesets, and each control
	 * whose bound node changed gets xforms-value-changed.
	 */
	public void refresh() throws XFormsException
	{
		// Unlike the XForms refresh, which also sends events such as xforms-valid, xforms-invalid,
		// xforms-readonly, xforms-readwrite, xforms-enabled and xforms-disabled to controls whose
		// node's properties changed, this stub sends controls only xforms-value-changed, and only
		// for the nodes recorded through addChanged since the previous refresh.
		this.deferredRefresh = false;
		List<Node> changedNodes = new ArrayList<Node>(this.changed);
		this.changed.clear();
		for (Object ui : new ArrayList(this.container.getUIElements().values()))
		{
			if (ui instanceof Repeat && ((Repeat) ui).getModel() == this && this.container.lookup(((Repeat) ui).getId()) == ui)
			{
				((Repeat) ui).refresh();
			}
		}
		if (changedNodes.isEmpty())
		{
			return;
		}
		for (Object ui : new ArrayList(this.container.getUIElements().values()))
		{
			if (ui instanceof AbstractFormControl && ((BoundElement) ui).getModel() == this && ((BoundElement) ui).isBound())
			{
				Node node = ((BoundElement) ui).getBoundNode();
				if (node != null && changedNodes.contains(node))
				{
					this.container.dispatch((EventTarget) ((AbstractUIElement) ui).getElement(), "xforms-value-changed");
				}
			}
		}
	}

	/**
	 * Marks the node changed, so that the next refresh dispatches xforms-value-changed to its
	 * controls.
	 */
	public void addChanged(Node node)
	{
		this.changed.add(node);
	}

	public void setDeferredRebuild(boolean deferred)
	{
		this.deferredRebuild = deferred;
	}

	public void setDeferredRecalculate(boolean deferred)
	{
		this.deferredRecalculate = deferred;
	}

	public void setDeferredRevalidate(boolean deferred)
	{
		this.deferredRevalidate = deferred;
	}

	public void setDeferredRefresh(boolean deferred)
	{
		this.deferredRefresh = deferred;
	}

	/**
	 * Sets all four deferred flags.
	 */
	public void setDeferredUpdates()
	{
		this.deferredRebuild = true;
		this.deferredRecalculate = true;
		this.deferredRevalidate = true;
		this.deferredRefresh = true;
	}

	void runDeferredUpdates() throws XFormsException
	{
		if (this.deferredRebuild)
		{
			rebuild();
		}
		if (this.deferredRecalculate)
		{
			recalculate();
		}
		if (this.deferredRevalidate)
		{
			revalidate();
		}
		if (this.deferredRefresh)
		{
			refresh();
		}
	}

	/**
	 * Restores every instance to the data in the form DOM and runs the update cycle.
	 */
	public void reset() throws XFormsException
	{
		for (Iterator it = this.instances.iterator(); it.hasNext();)
		{
			((Instance) it.next()).init();
		}
		rebuild();
		recalculate();
		revalidate();
		refresh();
	}

	/**
	 * In XForms, xforms-model-construct builds the model and is followed by
	 * xforms-model-construct-done and xforms-ready. This stub has no default action for those
	 * events, because init builds the model directly. It acts only on the five events tested below
	 * and ignores every other event type.
	 */
	protected void performDefault(Event event) throws XFormsException
	{
		String type = event.getType();
		if ("xforms-reset".equals(type))
		{
			reset();
		}
		else if ("xforms-rebuild".equals(type))
		{
			rebuild();
		}
		else if ("xforms-recalculate".equals(type))
		{
			recalculate();
		}
		else if ("xforms-revalidate".equals(type))
		{
			revalidate();
		}
		else if ("xforms-refresh".equals(type))
		{
			refresh();
		}
	}

	/**
	 * The XPath functions of this model's expressions: instance('id') and index('repeat-id').
	 */
	Functions getFunctions()
	{
		if (this.functions == null)
		{
			this.functions = new Functions()
			{
				public Set getUsedNamespaces()
				{
					return Collections.singleton(null);
				}

				public Function getFunction(String namespace, String name, Object[] parameters)
				{
					// Only instance() and index() without a namespace are offered here. The XForms
					// function library also defines others, such as boolean-from-string, if,
					// count-non-empty and now, and this stub returns no function for them.
					if (namespace != null || !("instance".equals(name) || "index".equals(name)))
					{
						return null;
					}
					final boolean index = "index".equals(name);
					return new Function()
					{
						public Object invoke(ExpressionContext context, Object[] parameters)
						{
							String id = parameters.length > 0 && parameters[0] != null ? InfoSetUtil.stringValue(parameters[0]) : null;
							if (index)
							{
								XFormsElement repeat = container.lookup(id);
								return Double.valueOf(repeat instanceof Repeat ? ((Repeat) repeat).getIndex() : 0);
							}
							Instance instance = getInstance(id);
							return instance == null ? null : instance.getInstanceDocument().getDocumentElement();
						}
					};
				}
			};
		}
		return this.functions;
	}
}
