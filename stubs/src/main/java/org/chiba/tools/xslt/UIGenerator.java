// Stand-in for the XForms engine (org.chiba): generates the user interface of a form DOM.
package org.chiba.tools.xslt;

import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Node;

public abstract class UIGenerator
{
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();
	private Node inputNode;
	private Writer output;

	public void setParameter(String name, Object value)
	{
		this.parameters.put(name, value);
	}

	public Map<String, Object> getParameters()
	{
		return this.parameters;
	}

	public void setInputNode(Node inputNode)
	{
		this.inputNode = inputNode;
	}

	public Node getInputNode()
	{
		return this.inputNode;
	}

	public void setOutput(Writer output)
	{
		this.output = output;
	}

	public Writer getOutput()
	{
		return this.output;
	}

	public abstract void generate() throws XFormsException;
}
