package com.seldevia.xforms.ui;

import java.util.ArrayList;
import java.util.List;

import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A control that invokes a service with input and scope parameters. Each parameter is a child
 * dmxfm:input or dmxfm:scope element with either a ref attribute (an xpath into the form data) or
 * a literal text value.
 */
public class ContextAwareInvocator extends AbstractFormControl
{
	private List<InputParameter> m_inputs = new ArrayList<InputParameter>();
	private List<Parameter> m_scopes = new ArrayList<Parameter>();

	public ContextAwareInvocator(Element element, Model model)
	{
		super(element, model);
	}

	public void init() throws XFormsException
	{
		super.init();

		// The lists are cleared so that a repeated init does not add the same parameters twice.
		this.m_inputs.clear();
		this.m_scopes.clear();
		for (Node node = this.element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && ContextAwareControlUtil.DMXFM_NAMESPACE.equals(node.getNamespaceURI()))
			{
				Element param = (Element) node;
				String ref = XFormsElement.getXFormsAttribute(param, "ref");
				// An empty ref attribute counts as no ref, and the text content is used instead.
				boolean referred = ref != null && ref.length() > 0;
				// Literal text is trimmed, but a ref value is kept exactly as written.
				String value = referred ? ref : param.getTextContent().trim();

				// Other child elements in the dmxfm namespace are ignored. Parameters keep their
				// document order.
				if ("input".equals(param.getLocalName()))
				{
					this.m_inputs.add(new InputParameter(value, referred));
				}
				else if ("scope".equals(param.getLocalName()))
				{
					this.m_scopes.add(new Parameter(value, referred));
				}
			}
		}
	}

	public List<InputParameter> getInputs()
	{
		// This returns the control's own list rather than a copy, so changes made by callers
		// affect the control.
		return this.m_inputs;
	}

	public List<Parameter> getScopes()
	{
		return this.m_scopes;
	}

	/**
	 * A named parameter: an xpath into the form data when referred, else a literal value.
	 */
	public static class Parameter
	{
		private String m_value;
		private boolean m_referred;

		public Parameter(String value, boolean referred)
		{
			this.m_value = value;
			this.m_referred = referred;
		}

		public String getValue()
		{
			return this.m_value;
		}

		public boolean isReferredValue()
		{
			return this.m_referred;
		}
	}

	/**
	 * An input parameter of the invoked service.
	 */
	public static class InputParameter extends Parameter
	{
		public InputParameter(String value, boolean referred)
		{
			super(value, referred);
		}
	}
}
