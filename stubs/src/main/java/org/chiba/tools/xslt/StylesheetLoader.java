// Stand-in for the XForms engine (org.chiba): loads and caches the form stylesheet from the stylesheet folder.
package org.chiba.tools.xslt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.chiba.xml.xforms.exception.XFormsException;

public class StylesheetLoader
{
	/** the stylesheet that renders a form, in the stylesheet folder */
	public static final String STYLESHEET = "html-form.xsl";

	private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();

	private File stylesheet;

	public StylesheetLoader(String stylesheetRoot)
	{
		this.stylesheet = new File(stylesheetRoot, STYLESHEET);
	}

	/**
	 * The compiled stylesheet, compiled again when the file changed. Secure processing is off,
	 * so the stylesheet can call static Java methods (xmlns:java="http://xml.apache.org/xalan/java").
	 */
	public Templates getTemplates() throws XFormsException
	{
		synchronized (CACHE)
		{
			String key = this.stylesheet.getAbsolutePath();
			Object[] cached = CACHE.get(key);
			if (cached == null || ((Long) cached[0]).longValue() != this.stylesheet.lastModified())
			{
				try
				{
					TransformerFactory factory = TransformerFactory.newDefaultInstance();
					factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
					cached = new Object[] { Long.valueOf(this.stylesheet.lastModified()), factory.newTemplates(new StreamSource(this.stylesheet)) };
				}
				catch (Exception e)
				{
					throw new XFormsException("Unable to load the stylesheet " + key + ": " + e.getMessage(), e);
				}
				CACHE.put(key, cached);
			}
			return (Templates) cached[1];
		}
	}
}
