// Stand-in for the content repository client (com.seldevia.xml.jaxp): hands out the Xerces document builder factory.
package com.seldevia.xml.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;

public abstract class DfDocumentBuilderFactory extends DocumentBuilderFactory
{
	public static DocumentBuilderFactory newInstance()
	{
		return new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
	}
}
