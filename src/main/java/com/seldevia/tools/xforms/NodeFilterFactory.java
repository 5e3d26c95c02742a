package com.seldevia.tools.xforms;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Node filters for walking XForms documents.
 */
public final class NodeFilterFactory
{
	private NodeFilterFactory()
	{
	}

	/**
	 * Accepts the form controls in the XForms namespace or the engine's own namespace.
	 */
	public static NodeFilter getAllControlFilter()
	{
		return new NodeFilter()
		{
			public short acceptNode(Node node)
			{
				String namespaceURI = node.getNamespaceURI();
				boolean control = ("http://www.w3.org/2002/xforms".equals(namespaceURI) || "http://www.seldevia.com/schemas/xforms".equals(namespaceURI))
						&& IXFormsConstants.ALL_ELEMENT_CONTROL_SET.contains(node.getLocalName());
				// FILTER_SKIP rather than FILTER_REJECT, so a TreeWalker still descends into a
				// non-control and finds the controls nested below it.
				return control ? FILTER_ACCEPT : FILTER_SKIP;
			}
		};
	}
}
