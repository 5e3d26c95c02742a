// Stand-in for the XForms engine (org.chiba): creates and initializes the objects of the form DOM and wires actions to their events.
package org.chiba.xml.xforms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.action.AbstractAction;
import org.chiba.xml.xforms.config.Config;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractUIElement;
import org.chiba.xml.xforms.ui.Extension;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

public class Initializer
{
	private static final Set<String> ACTIONS = new HashSet<String>(Arrays.asList(new String[] {
			"action", "setvalue", "send", "reset", "toggle", "dispatch", "rebuild", "recalculate", "revalidate",
			"refresh", "load", "message", "setfocus", "insert", "delete", "setindex" }));

	/**
	 * Creates the not yet initialized action children of the parent that name an event
	 * (ev:event or event) and registers each as listener on its observer (ev:observer, else the
	 * parent).
	 */
	public static void initializeActionElements(Model model, Element parent, String repeatItemId) throws XFormsException
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (!(node instanceof Element) || !isAction((Element) node) || ((NodeImpl) node).getUserData() != null)
			{
				continue;
			}
			Element actionElement = (Element) node;
			String event = getEvent(actionElement);
			if (event == null)
			{
				continue;
			}
			XFormsElement action = model.getContainer().getElementFactory().createXFormsElement(actionElement, model);
			if (!(action instanceof AbstractAction))
			{
				continue;
			}
			action.init();
			String observerId = actionElement.getAttributeNS(XFormsElement.EVENTS_NS, "observer");
			Element observer = observerId.length() > 0 ? model.getContainer().getElementById(observerId) : parent;
			((AbstractAction) action).register((EventTarget) (observer != null ? observer : parent), event,
					"capture".equals(actionElement.getAttributeNS(XFormsElement.EVENTS_NS, "phase")));
		}
	}

	/**
	 * Creates the objects of bind elements added since the model was built and applies all binds
	 * again.
	 */
	public static void initializeBindElements(Model model, Element modelElement) throws XFormsException
	{
		model.initializeBinds(modelElement);
		model.rebuild();
	}

	/**
	 * Walks the children of the parent (models excepted): elements the engine handles are created
	 * through the factory, registered and initialized; UI elements initialize their own children.
	 */
	public static void initializeUIElements(Model model, Element parent, String repeatItemId) throws XFormsException
	{
		Container container = model.getContainer();
		Node next;
		for (Node node = parent.getFirstChild(); node != null; node = next)
		{
			next = node.getNextSibling();
			if (!(node instanceof Element))
			{
				continue;
			}
			Element element = (Element) node;
			if ((XFormsElement.XFORMS_NS.equals(element.getNamespaceURI()) && "model".equals(element.getLocalName())) || isAction(element))
			{
				continue;
			}
			Model elementModel = model;
			String modelId = XFormsElement.getXFormsAttribute(element, "model");
			if (modelId != null && container.lookup(modelId) instanceof Model)
			{
				elementModel = (Model) container.lookup(modelId);
			}
			XFormsElement xformsElement = null;
			if (isEngineElement(container, element) && ((NodeImpl) element).getUserData() == null)
			{
				xformsElement = container.getElementFactory().createXFormsElement(element, elementModel);
				if (xformsElement != null)
				{
					container.register(xformsElement);
					xformsElement.init();
				}
			}
			if (!(xformsElement instanceof AbstractUIElement) && !(xformsElement instanceof Extension))
			{
				initializeUIElements(elementModel, element, repeatItemId);
			}
		}
	}

	/**
	 * Tells whether the element is an XForms action or a configured custom action.
	 */
	public static boolean isAction(Element element)
	{
		String namespace = element.getNamespaceURI();
		String name = element.getLocalName();
		return (XFormsElement.XFORMS_NS.equals(namespace) && ACTIONS.contains(name))
				|| Config.getInstance().isCustomAction(namespace, name);
	}

	private static boolean isEngineElement(Container container, Element element)
	{
		return XFormsElement.XFORMS_NS.equals(element.getNamespaceURI())
				|| Config.getInstance().isCustomElement(element.getNamespaceURI(), element.getLocalName())
				|| container.getElementFactory().hasRepeatAttributes(element);
	}

	private static String getEvent(Element element)
	{
		String event = element.getAttributeNS(XFormsElement.EVENTS_NS, "event");
		if (event.length() == 0)
		{
			event = element.getAttribute("event");
		}
		return event.length() > 0 ? event : null;
	}
}
