// Stand-in for the XForms engine (org.chiba): the xforms:repeat element; one repeat item (group appearance="repeated") per node of its nodeset.
package org.chiba.xml.xforms.ui;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.Bind;
import org.chiba.xml.xforms.Initializer;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Repeat extends BoundElement
{
	private Element prototype;
	private List<Node> nodes = new ArrayList<Node>();
	private int index = 1;

	public Repeat(Element element, Model model)
	{
		super(element, model);
	}

	protected String getBindingAttribute()
	{
		return getXFormsAttribute("nodeset") == null && getXFormsAttribute("repeat-nodeset") != null ? "repeat-nodeset" : "nodeset";
	}

	public String getBindingId()
	{
		String bind = super.getBindingId();
		return bind != null ? bind : getXFormsAttribute("repeat-bind");
	}

	/**
	 * Moves the content (actions excepted) into the prototype, giving its elements ids, and
	 * creates the items.
	 */
	public void init() throws XFormsException
	{
		this.prototype = createXFormsElement("prototype");
		Node next;
		for (Node node = this.element.getFirstChild(); node != null; node = next)
		{
			next = node.getNextSibling();
			if (!(node instanceof Element && Initializer.isAction((Element) node)))
			{
				this.prototype.appendChild(node);
			}
		}
		assignIds(this.prototype);
		initializeInstanceNode();
		initializeActions();
		refresh();
	}

	private void assignIds(Element parent)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				if (XFORMS_NS.equals(node.getNamespaceURI()) && getXFormsAttribute((Element) node, "id") == null)
				{
					((Element) node).setAttribute("id", this.container.newId());
				}
				assignIds((Element) node);
			}
		}
	}

	/**
	 * The template the items are cloned from; its children keep the original ids.
	 */
	public Element getPrototype()
	{
		return this.prototype;
	}

	public List<Node> getNodes()
	{
		return this.nodes;
	}

	/**
	 * The current item, from 1; 0 when there is none.
	 */
	public int getIndex()
	{
		return this.nodes.isEmpty() ? 0 : this.index;
	}

	public void setIndex(int index) throws XFormsException
	{
		this.index = Math.max(1, Math.min(index, this.nodes.size()));
	}

	/**
	 * Creates the items again when the nodeset is no longer the one they were made for.
	 */
	public void refresh() throws XFormsException
	{
		List<Node> current = selectNodes();
		if (current.equals(this.nodes))
		{
			return;
		}
		Node next;
		for (Node node = this.element.getFirstChild(); node != null; node = next)
		{
			next = node.getNextSibling();
			if (((NodeImpl) node).getUserData() instanceof RepeatItem)
			{
				this.container.unregister(node);
				this.element.removeChild(node);
			}
		}
		this.nodes = current;
		for (int position = 1; position <= current.size(); position++)
		{
			createItem(position);
		}
		setIndex(this.index);
	}

	private List<Node> selectNodes() throws XFormsException
	{
		String bindId = getBindingId();
		if (bindId != null)
		{
			XFormsElement bind = this.container.lookup(bindId);
			return bind instanceof Bind ? new ArrayList<Node>(((Bind) bind).getNodes()) : new ArrayList<Node>();
		}
		String nodeset = getXFormsAttribute(getBindingAttribute());
		Node context = getContextNode();
		return nodeset == null || context == null ? new ArrayList<Node>() : Instance.of(context).getNodes(context, nodeset);
	}

	private void createItem(int position) throws XFormsException
	{
		Element item = createXFormsElement("group");
		item.setAttributeNS(XFORMS_NS, "xforms:appearance", "repeated");
		item.setAttribute("id", this.id + "." + position);
		for (Node node = this.prototype.getFirstChild(); node != null; node = node.getNextSibling())
		{
			Node clone = node.cloneNode(true);
			if (clone instanceof Element)
			{
				renameIds((Element) clone, position);
			}
			item.appendChild(clone);
		}
		this.element.appendChild(item);
		XFormsElement repeatItem = this.container.getElementFactory().createXFormsElement(item, this.model);
		((RepeatItem) repeatItem).setRepeat(this, position);
		this.container.register(repeatItem);
		repeatItem.init();
	}

	private void renameIds(Element element, int position)
	{
		String id = getXFormsAttribute(element, "id");
		if (id != null)
		{
			element.setAttribute("id", id + "." + position);
			this.container.setOriginalId(id + "." + position, id);
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				renameIds((Element) node, position);
			}
		}
	}
}
