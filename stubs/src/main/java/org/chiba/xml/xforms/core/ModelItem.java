// Stand-in for the XForms engine (org.chiba): the model item of one instance node (properties, validity, the extra dctm flags).
package org.chiba.xml.xforms.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jxpath.JXPathException;
import org.chiba.xml.xforms.Bind;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.exception.XFormsComputeException;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One object per node; it serves as its own declaration view (datatype) and local update view
 * (computed properties and flags).
 */
public class ModelItem
{
	private static final String[] PROPERTIES = { "type", "readonly", "relevant", "required", "constraint", "calculate" };

	private Instance instance;
	private Node node;
	private Map<String, String> properties = new HashMap<String, String>();
	private boolean localRelevant = true;
	private boolean localReadonly;
	private boolean localRequired;
	private boolean valid = true;
	private boolean dctmLogicValid = true;
	private boolean dctmItemValidatorValid = true;
	private String dctmLogicError;

	public ModelItem(Instance instance, Node node)
	{
		this.instance = instance;
		this.node = node;
	}

	public ModelItem getDeclarationView()
	{
		return this;
	}

	public ModelItem getLocalUpdateView()
	{
		return this;
	}

	public Instance getInstance()
	{
		return this.instance;
	}

	public Node getNode()
	{
		return this.node;
	}

	public String getValue()
	{
		return Instance.getValue(this.node);
	}

	/**
	 * The local name of the bound type, else of xsi:type, else "string".
	 */
	public String getDatatype()
	{
		String type = this.properties.get("type");
		if (type == null && this.node instanceof Element)
		{
			type = ((Element) this.node).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		}
		if (type == null || type.length() == 0)
		{
			return "string";
		}
		return type.substring(type.indexOf(':') + 1);
	}

	/**
	 * The expression of a bind property (type, readonly, relevant, required, constraint,
	 * calculate), or null.
	 */
	public String getProperty(String name)
	{
		return this.properties.get(name);
	}

	public void addBind(Bind bind)
	{
		for (String name : PROPERTIES)
		{
			String expression = bind.getXFormsAttribute(name);
			if (expression != null)
			{
				this.properties.put(name, expression);
			}
		}
	}

	public void clearBinds()
	{
		this.properties.clear();
		this.localRelevant = true;
		this.localReadonly = false;
		this.localRequired = false;
	}

	/**
	 * Computes readonly (true by default under a calculate), relevant and required.
	 */
	public void computeProperties() throws XFormsException
	{
		String readonly = this.properties.get("readonly");
		this.localReadonly = readonly != null ? evaluateBoolean(readonly) : this.properties.containsKey("calculate");
		String relevant = this.properties.get("relevant");
		this.localRelevant = relevant == null || evaluateBoolean(relevant);
		String required = this.properties.get("required");
		this.localRequired = required != null && evaluateBoolean(required);
	}

	public boolean evaluateBoolean(String expression) throws XFormsException
	{
		return Boolean.TRUE.equals(evaluate("boolean(" + expression + ")"));
	}

	public String evaluateString(String expression) throws XFormsException
	{
		return (String) evaluate("string(" + expression + ")");
	}

	private Object evaluate(String expression) throws XFormsException
	{
		try
		{
			return this.instance.getContext(this.node).getValue(expression);
		}
		catch (JXPathException e)
		{
			throw new XFormsComputeException("Unable to evaluate '" + expression + "' at " + Instance.getPath(this.node) + ": " + e.getMessage(), e, expression);
		}
	}

	private ModelItem getParentItem()
	{
		Node parent = this.node instanceof Attr ? ((Attr) this.node).getOwnerElement() : this.node.getParentNode();
		return parent instanceof Element ? this.instance.getModelItem(parent) : null;
	}

	public boolean isLocalRelevant()
	{
		return this.localRelevant;
	}

	/**
	 * Relevant here and in every ancestor.
	 */
	public boolean isEnabled()
	{
		ModelItem parent = getParentItem();
		return this.localRelevant && (parent == null || parent.isEnabled());
	}

	/**
	 * Readonly here or in an ancestor.
	 */
	public boolean isReadonly()
	{
		ModelItem parent = getParentItem();
		return this.localReadonly || (parent != null && parent.isReadonly());
	}

	public boolean isRequired()
	{
		return this.localRequired;
	}

	/**
	 * Set by the model's validator: datatype, constraint and the validator's rules.
	 */
	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public boolean isValid()
	{
		return this.valid && this.dctmLogicValid && this.dctmItemValidatorValid;
	}

	public boolean isDctmItemValidatorValid()
	{
		return this.dctmItemValidatorValid;
	}

	public void setDctmItemValidatorValid(boolean valid)
	{
		this.dctmItemValidatorValid = valid;
	}

	public boolean isDctmLogicValid()
	{
		return this.dctmLogicValid;
	}

	public void setDctmLogicValid(boolean valid)
	{
		this.dctmLogicValid = valid;
	}

	public void setDctmLogicError(String error)
	{
		this.dctmLogicError = error;
	}

	/**
	 * A new value clears the logic error that an earlier validation set.
	 */
	public void valueChanged()
	{
		this.dctmLogicValid = true;
		this.dctmLogicError = null;
	}
}
