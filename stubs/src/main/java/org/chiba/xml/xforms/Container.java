// Stand-in for the XForms engine (org.chiba): holds the models and UI objects of one form DOM, dispatches events and runs deferred updates.
package org.chiba.xml.xforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.log4j.Logger;
import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.events.XFormsEvent;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractUIElement;
import org.chiba.xml.xforms.ui.RepeatItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

public class Container
{
	private static final Logger LOGGER = Logger.getLogger(Container.class);
	private static final String KEY = "org.chiba.xml.xforms.Container";

	private ChibaBean processor;
	private Document document;
	private XFormsElementFactory factory;
	private Object dataModel;
	private JXPathContext rootContext;
	private List models = new ArrayList();
	private Map<String, XFormsElement> elements = new HashMap<String, XFormsElement>();
	private Map uiElements = new LinkedHashMap();
	private Map<String, String> originalIds = new HashMap<String, String>();
	private int actionDepth;
	private int idCounter;

	public Container(ChibaBean processor, Document document)
	{
		this.processor = processor;
		this.document = document;
		document.setUserData(KEY, this, null);
	}

	/**
	 * Returns the container registered on the form document, or null.
	 */
	public static Container getContainer(Document document)
	{
		return document == null ? null : (Container) document.getUserData(KEY);
	}

	public void setDataModel(Object dataModel)
	{
		this.dataModel = dataModel;
	}

	public ChibaBean getProcessor()
	{
		return this.processor;
	}

	public Document getDocument()
	{
		return this.document;
	}

	public XFormsElementFactory getElementFactory()
	{
		return this.factory;
	}

	/**
	 * A lenient JXPath context over the form DOM.
	 */
	public JXPathContext getRootContext()
	{
		if (this.rootContext == null)
		{
			this.rootContext = JXPathContext.newContext(this.document);
			this.rootContext.setLenient(true);
			this.rootContext.registerNamespace("xforms", XFormsElement.XFORMS_NS);
			this.rootContext.registerNamespace("ev", XFormsElement.EVENTS_NS);
			this.rootContext.registerNamespace("chiba", XFormsElement.CHIBA_NS);
		}
		return this.rootContext;
	}

	public List getModels()
	{
		return this.models;
	}

	public Model getDefaultModel()
	{
		return this.models.isEmpty() ? null : (Model) this.models.get(0);
	}

	/**
	 * Returns the model with the id; a null or empty id gives the default model.
	 */
	public Model getModel(String id) throws XFormsException
	{
		if (id == null || id.length() == 0)
		{
			return getDefaultModel();
		}
		XFormsElement model = lookup(id);
		if (!(model instanceof Model))
		{
			throw new XFormsException("No model with id '" + id + "'");
		}
		return (Model) model;
	}

	public Map getUIElements()
	{
		return this.uiElements;
	}

	public XFormsElement lookup(String id)
	{
		return id == null ? null : this.elements.get(id);
	}

	/**
	 * Returns the id in the repeat prototype that the given id was cloned from.
	 */
	public String getOriginalId(String id)
	{
		String original = this.originalIds.get(id);
		return original != null ? original : id;
	}

	public void setOriginalId(String id, String originalId)
	{
		this.originalIds.put(id, getOriginalId(originalId));
	}

	/**
	 * Builds models and UI, then dispatches xforms-ready to every model.
	 */
	void init(XFormsElementFactory factory) throws XFormsException
	{
		this.factory = factory;
		NodeList list = this.document.getElementsByTagNameNS(XFormsElement.XFORMS_NS, "model");
		List<Element> modelElements = new ArrayList<Element>();
		for (int i = 0; i < list.getLength(); i++)
		{
			modelElements.add((Element) list.item(i));
		}
		for (Element modelElement : modelElements)
		{
			Model model = (Model) factory.createXFormsElement(modelElement, null);
			register(model);
			this.models.add(model);
		}
		for (Iterator it = new ArrayList(this.models).iterator(); it.hasNext();)
		{
			((Model) it.next()).init();
		}
		if (this.models.isEmpty())
		{
			throw new XFormsException("The form has no model");
		}
		Initializer.initializeUIElements(getDefaultModel(), this.document.getDocumentElement(), null);
		for (Iterator it = new ArrayList(this.models).iterator(); it.hasNext();)
		{
			((Model) it.next()).refresh();
		}
		for (Iterator it = new ArrayList(this.models).iterator(); it.hasNext();)
		{
			dispatch((EventTarget) ((Model) it.next()).getElement(), "xforms-ready");
		}
	}

	void shutdown()
	{
		this.document.setUserData(KEY, null, null);
		this.elements.clear();
		this.uiElements.clear();
		this.models.clear();
	}

	/**
	 * Registers the object under its id; models and UI elements without one get a generated id,
	 * written to the plain id attribute.
	 */
	public void register(XFormsElement xformsElement)
	{
		if (xformsElement.id == null && (xformsElement instanceof AbstractUIElement || xformsElement instanceof Model))
		{
			xformsElement.id = newId();
		}
		if (xformsElement.id == null)
		{
			return;
		}
		if ((xformsElement instanceof AbstractUIElement || xformsElement instanceof Model) && !xformsElement.element.hasAttribute("id"))
		{
			xformsElement.element.setAttribute("id", xformsElement.id);
		}
		this.elements.put(xformsElement.id, xformsElement);
		if (xformsElement instanceof AbstractUIElement)
		{
			this.uiElements.put(xformsElement.id, xformsElement);
		}
	}

	/**
	 * A generated id that no registered object has.
	 */
	public String newId()
	{
		String id;
		do
		{
			id = "_c" + (++this.idCounter);
		}
		while (this.elements.containsKey(id));
		return id;
	}

	/**
	 * Drops every registered object whose element lies inside the given subtree.
	 */
	public void unregister(Node root)
	{
		for (Iterator<XFormsElement> it = this.elements.values().iterator(); it.hasNext();)
		{
			XFormsElement xformsElement = it.next();
			for (Node node = xformsElement.element; node != null; node = node.getParentNode())
			{
				if (node == root)
				{
					it.remove();
					this.uiElements.remove(xformsElement.id);
					break;
				}
			}
		}
	}

	/**
	 * Dispatches an XForms event through the DOM and, unless cancelled, runs the default action of
	 * the target's object. Returns false when the event was cancelled.
	 */
	public boolean dispatch(EventTarget target, String type) throws XFormsException
	{
		XFormsEvent event = new XFormsEvent();
		event.initEvent(type, true, !"xforms-value-changed".equals(type) && !type.startsWith("xforms-submit-"));
		if ("DOMActivate".equals(type))
		{
			// activating an element inside a repeat item makes that item the current one
			for (Node node = (Node) target; node instanceof NodeImpl; node = node.getParentNode())
			{
				Object data = ((NodeImpl) node).getUserData();
				if (data instanceof RepeatItem)
				{
					((RepeatItem) data).getRepeat().setIndex(((RepeatItem) data).getPosition());
				}
			}
		}
		target.dispatchEvent(event);
		if (event.isDefaultPrevented())
		{
			return false;
		}
		Object data = ((NodeImpl) target).getUserData();
		if (data instanceof XFormsElement)
		{
			((XFormsElement) data).performDefault(event);
		}
		return true;
	}

	/**
	 * Marks the start of an action handler; updates are deferred until the outermost one ends.
	 */
	public void enterAction()
	{
		this.actionDepth++;
	}

	public void leaveAction() throws XFormsException
	{
		this.actionDepth--;
		runDeferredUpdates();
	}

	/**
	 * Runs the deferred rebuild, recalculate, revalidate and refresh of every model, unless an
	 * action is still running.
	 */
	public void runDeferredUpdates() throws XFormsException
	{
		if (this.actionDepth > 0)
		{
			return;
		}
		for (Iterator it = new ArrayList(this.models).iterator(); it.hasNext();)
		{
			((Model) it.next()).runDeferredUpdates();
		}
	}

	/**
	 * Returns the object of the element with the id, looking in the form DOM when it is not
	 * registered.
	 */
	public Element getElementById(String id)
	{
		XFormsElement xformsElement = lookup(id);
		if (xformsElement != null)
		{
			return xformsElement.getElement();
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("looking up unregistered id " + id + " in the form DOM");
		}
		Object node = getRootContext().getPointer("//*[@id='" + id.replace("'", "") + "']").getNode();
		return node instanceof Element ? (Element) node : null;
	}
}
