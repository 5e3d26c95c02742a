// Stand-in for the XForms engine (org.chiba): an XForms submission; xforms-submit validates and hands the data to the connector of the action's scheme.
package org.chiba.xml.xforms;

import org.apache.log4j.Logger;
import org.chiba.xml.xforms.config.Config;
import org.chiba.xml.xforms.connector.SubmissionHandler;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class Submission extends XFormsElement
{
	private static final Logger LOGGER = Logger.getLogger(Submission.class);

	public Submission(Element element, Model model)
	{
		super(element, model);
	}

	public String getAction()
	{
		String action = getXFormsAttribute("action");
		return action == null ? "" : action;
	}

	/**
	 * The URI scheme of the action, e.g. docbase for docbase:0900...
	 */
	public String getScheme()
	{
		String action = getAction();
		return action.indexOf(':') > 0 ? action.substring(0, action.indexOf(':')) : action;
	}

	public String getMethod()
	{
		String method = getXFormsAttribute("method");
		return method == null ? "post" : method;
	}

	public String getMediatype()
	{
		String mediatype = getXFormsAttribute("mediatype");
		return mediatype == null ? "application/xml" : mediatype;
	}

	public String getEncoding()
	{
		String encoding = getXFormsAttribute("encoding");
		return encoding == null ? "UTF-8" : encoding;
	}

	protected void performDefault(Event event) throws XFormsException
	{
		if ("xforms-submit".equals(event.getType()))
		{
			submit();
		}
	}

	/**
	 * Revalidates, refuses invalid or empty required data with xforms-submit-error, else submits
	 * through the connector and dispatches xforms-submit-done (xforms-submit-error when it fails).
	 */
	private void submit() throws XFormsException
	{
		// Unlike XForms submission, this stub never leaves non-relevant nodes out of the submitted
		// data: the whole selected subtree goes to the handler. It also ignores the replace
		// attribute, so no response replaces the form or an instance.
		this.model.revalidate();
		Instance instance = this.model.getDefaultInstance();
		String ref = getXFormsAttribute("ref");
		Node node = instance == null ? null : (Node) instance.getPointer(null, ref == null ? "/" : ref).getNode();
		if (node == null || !isValid(node))
		{
			this.container.dispatch((EventTarget) this.element, "xforms-submit-error");
			return;
		}
		Document data;
		if (node instanceof Document || node == node.getOwnerDocument().getDocumentElement())
		{
			data = node.getOwnerDocument() == null ? (Document) node : node.getOwnerDocument();
		}
		else
		{
			data = new InstanceDocument();
			data.appendChild(data.importNode(node, true));
		}
		try
		{
			String className = Config.getInstance().getConnector(getScheme());
			if (className == null)
			{
				throw new XFormsException("No connector for scheme '" + getScheme() + "'");
			}
			SubmissionHandler handler = (SubmissionHandler) Class.forName(className).getDeclaredConstructor().newInstance();
			handler.submit(this, data);
		}
		catch (Exception e)
		{
			LOGGER.error("submission " + this.id + " failed", e);
			this.container.dispatch((EventTarget) this.element, "xforms-submit-error");
			return;
		}
		this.container.dispatch((EventTarget) this.element, "xforms-submit-done");
	}

	private boolean isValid(Node node)
	{
		if (node instanceof Document)
		{
			return ((Document) node).getDocumentElement() == null || isValid(((Document) node).getDocumentElement());
		}
		ModelItem item = Instance.of(node).getModelItem(node);
		if (item.isEnabled() && (!item.isValid() || (item.isRequired() && item.getValue().length() == 0)))
		{
			return false;
		}
		if (node instanceof Element)
		{
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				if (!"http://www.w3.org/2000/xmlns/".equals(attributes.item(i).getNamespaceURI()) && !isValid((Attr) attributes.item(i)))
				{
					return false;
				}
			}
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child instanceof Element && !isValid(child))
				{
					return false;
				}
			}
		}
		return true;
	}
}
