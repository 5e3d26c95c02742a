package com.seldevia.tools.common;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleService
{
	private LocaleService()
	{
	}

	/**
	 * The locale of the running application.
	 */
	public static Locale getLocale()
	{
		return Locale.getDefault();
	}

	/**
	 * Reads locale names such as "en", "en_US", "en-US" or "en_US_variant"; a null or empty name
	 * gives the current locale.
	 */
	public static Locale createLocale(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			return getLocale();
		}
		// Splits at "_" or "-" into at most three parts. "de-CH" gives language "de" and country
		// "CH". "en_US_POSIX_x" keeps "POSIX_x" whole as the variant.
		String[] parts = name.trim().split("[_-]", 3);
		return new Locale(parts[0], (parts.length > 1) ? parts[1] : "", (parts.length > 2) ? parts[2] : "");
	}
}
