package com.seldevia.xforms.engine.xslt;

import com.seldevia.tools.common.LocaleService;
import com.seldevia.tools.nls.NlsResourceBundle;

/**
 * Static helper for XSL extension calls that resolves attachment-related NLS strings against a
 * locale passed in as a string.
 */
public class AttachmentRenderer {

	/**
	 * resourceBundle
	 */
	private static NlsResourceBundle m_resourceBundle = new NlsResourceBundle("com.seldevia.xforms.engine.xslt.AttachmentNlsProp");
	
	/**
	  * This method is called in xsl file for getting Nls property.
	  * @param stringID The String id for search.
	  * @return Nls String property.
	  */
	public static String getString(String stringID, String locale)
	{
	    // The locale string is turned into a Locale on every call, so each lookup can use a
	    // different locale.
	    return m_resourceBundle.getString(stringID, LocaleService.createLocale(locale));
	}
	
}
