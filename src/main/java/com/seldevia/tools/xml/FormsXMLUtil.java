package com.seldevia.tools.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates the documents of the engine. They are namespace aware Xerces documents, as the engine
 * relies on Xerces node classes, user data and DOM events.
 */
public class FormsXMLUtil
{
	public FormsXMLUtil()
	{
	}

	/**
	 * A new namespace aware, non-validating Xerces factory; callers may change it.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory()
	{
		// Xerces is created directly rather than through DocumentBuilderFactory.newInstance(), so
		// no other JAXP implementation is picked up. Each call makes a new factory, so one
		// caller's changes never reach another.
		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		return factory;
	}

	public Document createDocument() throws ParserConfigurationException
	{
		return getDocumentBuilderFactory().newDocumentBuilder().newDocument();
	}

	public static Document newDocument()
	{
		try
		{
			return getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			// Wrapped unchecked, so callers need not handle a configuration failure.
			throw new IllegalStateException(e);
		}
	}

	public static Document parseDocument(InputStream in) throws SAXException, IOException
	{
		try
		{
			return getDocumentBuilderFactory().newDocumentBuilder().parse(in);
		}
		catch (ParserConfigurationException e)
		{
			// Wrapped so callers deal only with SAXException and IOException.
			throw new SAXException(e);
		}
	}
}
