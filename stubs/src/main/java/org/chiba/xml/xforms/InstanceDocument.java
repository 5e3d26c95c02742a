// Stand-in for the XForms engine (org.chiba): the Xerces document that holds the data of one instance.
package org.chiba.xml.xforms;

import org.apache.xerces.dom.DocumentImpl;

public class InstanceDocument extends DocumentImpl
{
	private Instance instance;

	public InstanceDocument()
	{
	}

	InstanceDocument(Instance instance)
	{
		this.instance = instance;
	}

	public Instance getInstance()
	{
		return this.instance;
	}
}
