package com.seldevia.tools.xforms;

import com.seldevia.tools.xml.FormsXMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the localised texts of a form (key=value lines, UTF-8) and turns them into the content of
 * the form's "strings" instance: <strings><KEY>text</KEY>...</strings>.
 */
public final class ResourceUtility
{
	private static Logger logger = Logger.getLogger(ResourceUtility.class);

	private ResourceUtility()
	{
	}

	/**
	 * The key=value pairs of the stream in their order; an unreadable stream gives what was read.
	 */
	public static Map<String, KeyValuePair> convertToKeyValuePairs(InputStream in)
	{
		final Map<String, KeyValuePair> pairs = new LinkedHashMap<String, KeyValuePair>();
		// Properties.load calls put once per entry in file order. Recording each call keeps that
		// order, which the Properties table loses. A repeated key takes the later text but keeps
		// its first position.
		Properties properties = new Properties()
		{
			public synchronized Object put(Object key, Object value)
			{
				pairs.put((String) key, new KeyValuePair((String) key, (String) value));
				return super.put(key, value);
			}
		};
		try
		{
			// The reader decodes UTF-8, where load(InputStream) would read ISO-8859-1.
			properties.load(new InputStreamReader(in, "UTF-8"));
		}
		catch (IOException e)
		{
			// Read failures are only logged, and the pairs read before the failure are returned.
			logger.error("Unable to read the resource.", e);
		}
		return pairs;
	}

	/**
	 * The current pairs, completed by the fallback pairs of keys the current ones lack; with
	 * replaceEmpty also of keys whose current text is empty.
	 */
	public static Map<String, KeyValuePair> fallbackTo(Map<String, KeyValuePair> current, Map<String, KeyValuePair> fallback, boolean replaceEmpty)
	{
		// The copy keeps the current order. Fallback-only keys follow in fallback order, and a
		// replaced key keeps its place.
		Map<String, KeyValuePair> result = new LinkedHashMap<String, KeyValuePair>(current);
		for (KeyValuePair pair : fallback.values())
		{
			KeyValuePair own = result.get(pair.getKey());
			if (own == null || (replaceEmpty && (own.getValue() == null || own.getValue().length() == 0)))
			{
				result.put(pair.getKey(), pair);
			}
		}
		return result;
	}

	/**
	 * One element per key under a "strings" root; keys that are not XML names are left out.
	 */
	public static Document convertKeyValuePairsToDOM(Map<String, KeyValuePair> pairs)
	{
		Document document = FormsXMLUtil.newDocument();
		Element root = document.createElementNS(null, "strings");
		document.appendChild(root);
		for (KeyValuePair pair : pairs.values())
		{
			// Keys such as "2col" or "a:b" are skipped, as no element can take those names.
			if (XMLChar.isValidNCName(pair.getKey()))
			{
				Element element = document.createElementNS(null, pair.getKey());
				element.setTextContent(pair.getValue());
				root.appendChild(element);
			}
		}
		return document;
	}
}
