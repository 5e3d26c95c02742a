package com.seldevia.xforms.ui;

import org.apache.log4j.Logger;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.constraints.MainDependencyGraph;
import org.w3c.dom.Element;

/**
 * Helpers for context-aware controls. A property expression is the attribute dmxfm:hidden or
 * dmxfm:readonly of the control element; the computed state is written back as
 * dmxfm:computed-hidden or dmxfm:computed-readonly ("true" or "false") for the stylesheet.
 */
public final class ContextAwareControlUtil
{
	public static final String DMXFM_NAMESPACE = "http://www.seldevia.com/schemas/xforms";

	private static final Logger LOGGER = Logger.getLogger(ContextAwareControlUtil.class);

	private ContextAwareControlUtil()
	{
	}

	/**
	 * Gets the expression of the property, or null when the element has none.
	 */
	public static String getPropertyExpression(Element element, String property)
	{
		String expression = element.getAttributeNS(DMXFM_NAMESPACE, property);
		// A missing attribute reads as an empty string, so both an absent and an empty attribute
		// count as no expression.
		return expression.length() == 0 ? null : expression;
	}

	/**
	 * Evaluates the expression as a boolean over the instance and records the result on the
	 * element. Without an expression the recorded state is removed.
	 */
	public static void computeProperties(Element element, Instance instance, String property, String expression)
	{
		// A null instance also clears the recorded state, the same as a missing expression.
		if (expression == null || instance == null)
		{
			element.removeAttributeNS(DMXFM_NAMESPACE, "computed-" + property);
			return;
		}
		boolean state = false;
		// Only the exact lowercase literals skip XPath. "TRUE" or " true" are evaluated as
		// expressions.
		if ("true".equals(expression) || "false".equals(expression))
		{
			state = Boolean.valueOf(expression).booleanValue();
		}
		else
		{
			try
			{
				// The boolean() wrapper converts any XPath result by the XPath rules; for example,
				// a non-empty node-set gives true. A null or non-Boolean result counts as false.
				state = Boolean.TRUE.equals(instance.getInstanceContext().getValue("boolean(" + expression + ")"));
			}
			catch (RuntimeException e)
			{
				// On failure the state stays false and is still written below.
				LOGGER.error("Unable to compute " + property + " from '" + expression + "'", e);
			}
		}
		element.setAttributeNS(DMXFM_NAMESPACE, "dmxfm:computed-" + property, String.valueOf(state));
	}

	/**
	 * Registers the paths the property expression refers to with the instance, so that controls
	 * bound to them report their changes.
	 */
	public static void addDependencyXPath(Element element, Instance instance, String property)
	{
		String expression = getPropertyExpression(element, property);
		// Literal values refer to no paths, so there is nothing to register.
		if (expression == null || instance == null || "true".equals(expression) || "false".equals(expression))
		{
			return;
		}
		try
		{
			for (Object xpath : MainDependencyGraph.getXPathRefXPaths(expression))
			{
				instance.addDependencyXPath((String) xpath);
			}
		}
		catch (RuntimeException e)
		{
			LOGGER.error("Unable to read the paths of '" + expression + "'", e);
		}
	}

	/**
	 * Reads both property expressions of the control, registers their paths and computes both
	 * states.
	 */
	static void initialize(IContextAwareControl control, Element element, Instance instance)
	{
		// Paths are registered before the first compute, for both properties.
		addDependencyXPath(element, instance, "hidden");
		addDependencyXPath(element, instance, "readonly");
		compute(control, element, instance);
	}

	static void compute(IContextAwareControl control, Element element, Instance instance)
	{
		computeProperties(element, instance, "hidden", control.getHiddenExpression());
		computeProperties(element, instance, "readonly", control.getReadonlyExpression());
	}
}
