package com.seldevia.tools.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Instance path helpers.
 */
public final class XPathUtility
{
	private XPathUtility()
	{
	}

	/**
	 * The path without its predicates: "/a[1]/b[@x='y']/@c" gives "/a/b/@c".
	 */
	public static String normalizePath(String path)
	{
		if (path == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(path.length());
		// depth counts open brackets, so a nested predicate such as "[b[1]]" is dropped whole;
		// only characters at depth zero are kept.
		int depth = 0;
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);
			if (c == '[')
			{
				depth++;
			}
			else if (c == ']')
			{
				depth--;
			}
			else if (depth == 0)
			{
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The steps of the path: "/a/b/c" gives [a, b, c].
	 */
	public static List<String> getSteps(String path)
	{
		List<String> steps = new ArrayList<String>();
		// A leading "/" and "//" give empty parts, which are skipped: "/a//b" gives [a, b]. A null
		// path throws NullPointerException.
		for (String step : path.split("/"))
		{
			if (step.length() > 0)
			{
				steps.add(step);
			}
		}
		return steps;
	}

	/**
	 * The absolute path of the node with positions, e.g. "/po[1]/item[3]/@qty"; a text node gives
	 * the path of its element.
	 */
	public static String getXPath(Node node)
	{
		if (node == null)
		{
			return null;
		}
		switch (node.getNodeType())
		{
			case Node.DOCUMENT_NODE:
				return "/";
			case Node.ATTRIBUTE_NODE:
				return getXPath(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
			case Node.ELEMENT_NODE:
				int position = 1;
				// Counts earlier element siblings with the same node name, from 1, so the third
				// item gets [3].
				for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling())
				{
					if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling.getNodeName().equals(node.getNodeName()))
					{
						position++;
					}
				}
				Node parent = node.getParentNode();
				// The document adds nothing, so the path starts "/po[1]" and not "//po[1]".
				String parentPath = (parent == null || parent.getNodeType() == Node.DOCUMENT_NODE) ? "" : getXPath(parent);
				return parentPath + "/" + node.getNodeName() + "[" + position + "]";
			default:
				// Text, comments and the other node types take the path of their parent.
				return getXPath(node.getParentNode());
		}
	}
}
