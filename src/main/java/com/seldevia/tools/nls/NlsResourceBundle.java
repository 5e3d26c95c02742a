package com.seldevia.tools.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of one resource bundle, loaded when first asked for. A missing bundle or key
 * gives the key itself.
 */
public class NlsResourceBundle
{
	private String baseName;

	public NlsResourceBundle(String baseName)
	{
		this.baseName = baseName;
	}

	public String getString(String key, Locale locale)
	{
		try
		{
			return ResourceBundle.getBundle(this.baseName, locale, NlsResourceBundle.class.getClassLoader()).getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	public String getString(String key, Locale locale, Object[] args)
	{
		return new MessageFormat(getString(key, locale), locale).format(args);
	}
}
