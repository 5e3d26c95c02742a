// Stand-in for the XForms engine (org.chiba): renders the live form DOM through the stylesheet, after putting names, values and states on it.
package org.chiba.tools.xslt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.NodeImpl;
import org.chiba.xml.xforms.Container;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.chiba.xml.xforms.ui.BoundElement;
import org.chiba.xml.xforms.ui.Case;
import org.chiba.xml.xforms.ui.Itemset;
import org.chiba.xml.xforms.ui.Output;
import org.chiba.xml.xforms.ui.Repeat;
import org.chiba.xml.xforms.ui.Selector;
import org.chiba.xml.xforms.ui.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Before each transformation every UI element of the form gets, in the namespace
 * http://chiba.sourceforge.net/xforms (prefix chiba):
 * <ul>
 * <li>bound elements: chiba:value, chiba:type, chiba:readonly, chiba:required, chiba:enabled,
 * chiba:valid (the last four "true" or "false"); an output with a value expression gets
 * chiba:value;</li>
 * <li>bound controls (outputs excepted) and triggers: chiba:name, the field name from the
 * processor's getExternalName(BoundElement) (context entry "chibaProcessor"), else the id;</li>
 * <li>selects: chiba:selected="true|false" on each xforms:item below them, itemset items
 * generated first (xforms:item chiba:generated="true" with xforms:label and xforms:value);</li>
 * <li>repeats: chiba:index (the current item, from 1; 0 when empty); cases: chiba:selected.</li>
 * </ul>
 */
public class XSLTGenerator extends UIGenerator
{
	private StylesheetLoader loader;

	public XSLTGenerator(StylesheetLoader loader)
	{
		this.loader = loader;
	}

	public void generate() throws XFormsException
	{
		Node input = getInputNode();
		Container container = Container.getContainer(input instanceof Document ? (Document) input : input.getOwnerDocument());
		if (container != null)
		{
			annotate(container);
		}
		try
		{
			Transformer transformer = this.loader.getTemplates().newTransformer();
			for (Map.Entry<String, Object> parameter : getParameters().entrySet())
			{
				transformer.setParameter(parameter.getKey(), parameter.getValue());
			}
			transformer.transform(new DOMSource(input), new StreamResult(getOutput()));
		}
		catch (XFormsException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new XFormsException("Unable to render the form: " + e.getMessage(), e);
		}
	}

	private void annotate(Container container) throws XFormsException
	{
		container.getDocument().getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:chiba", XFormsElement.CHIBA_NS);
		Object processor = container.getProcessor().getContext().get("chibaProcessor");
		Method naming = null;
		try
		{
			naming = processor == null ? null : processor.getClass().getMethod("getExternalName", BoundElement.class);
		}
		catch (NoSuchMethodException e)
		{
			naming = null;
		}
		for (Object ui : new ArrayList(container.getUIElements().values()))
		{
			Element element = ((XFormsElement) ui).getElement();
			if (ui instanceof BoundElement && ((BoundElement) ui).isBound())
			{
				annotateState((BoundElement) ui, element);
			}
			else if (ui instanceof Output && ((Output) ui).getXFormsAttribute("value") != null)
			{
				set(element, "value", ((Output) ui).getValue());
			}
			if ((ui instanceof Trigger || (ui instanceof AbstractFormControl && ((BoundElement) ui).isBound())) && !(ui instanceof Output))
			{
				set(element, "name", getName(naming, processor, (BoundElement) ui));
			}
			if (ui instanceof Selector)
			{
				annotateItems((Selector) ui, element);
			}
			else if (ui instanceof Repeat)
			{
				set(element, "index", String.valueOf(((Repeat) ui).getIndex()));
			}
			else if (ui instanceof Case)
			{
				set(element, "selected", String.valueOf(((Case) ui).isSelected()));
			}
		}
	}

	private void annotateState(BoundElement bound, Element element)
	{
		ModelItem item = bound.getModelItem();
		String value = bound instanceof AbstractFormControl ? ((AbstractFormControl) bound).getValue() : bound.getInstanceValue();
		set(element, "value", value);
		set(element, "type", item == null ? "string" : item.getDatatype());
		set(element, "readonly", String.valueOf(item != null && item.isReadonly()));
		set(element, "required", String.valueOf(item != null && item.isRequired()));
		set(element, "enabled", String.valueOf(item != null && item.isEnabled()));
		set(element, "valid", String.valueOf(item == null || item.isValid()));
	}

	private void annotateItems(Selector selector, Element element) throws XFormsException
	{
		NodeList itemsets = element.getElementsByTagNameNS(XFormsElement.XFORMS_NS, "itemset");
		for (int i = 0; i < itemsets.getLength(); i++)
		{
			Object itemset = ((NodeImpl) itemsets.item(i)).getUserData();
			if (itemset instanceof Itemset)
			{
				((Itemset) itemset).generateItems();
			}
		}
		List<String> selected = selector.getSelectedValues();
		NodeList items = element.getElementsByTagNameNS(XFormsElement.XFORMS_NS, "item");
		for (int i = 0; i < items.getLength(); i++)
		{
			String value = null;
			for (Node child = items.item(i).getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child instanceof Element && "value".equals(child.getLocalName()))
				{
					value = child.getTextContent().trim();
				}
			}
			set((Element) items.item(i), "selected", String.valueOf(value != null && selected.contains(value)));
		}
	}

	private String getName(Method naming, Object processor, BoundElement bound) throws XFormsException
	{
		if (naming == null)
		{
			return bound.getId();
		}
		try
		{
			return (String) naming.invoke(processor, bound);
		}
		catch (Exception e)
		{
			throw new XFormsException("Unable to name " + bound + ": " + e.getMessage(), e);
		}
	}

	private static void set(Element element, String name, String value)
	{
		element.setAttributeNS(XFormsElement.CHIBA_NS, "chiba:" + name, value == null ? "" : value);
	}
}
