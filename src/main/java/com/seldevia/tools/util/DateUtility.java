package com.seldevia.tools.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date patterns of a locale.
 */
public final class DateUtility
{
	private DateUtility()
	{
	}

	public static String getDateFormat(int style, Locale locale)
	{
		// The cast assumes the locale's DateFormat is a SimpleDateFormat.
		return ((SimpleDateFormat) DateFormat.getDateInstance(style, locale)).toPattern();
	}

	/**
	 * The locale's date pattern of that style, with the year always written with four digits.
	 */
	public static String getDateFormatPattern4DigitYear(int style, Locale locale)
	{
		return fourDigitYear(getDateFormat(style, locale));
	}

	public static String getDateTimeFormatPattern4DigitYear(int dateStyle, int timeStyle, Locale locale)
	{
		return fourDigitYear(((SimpleDateFormat) DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)).toPattern());
	}

	private static String fourDigitYear(String pattern)
	{
		// Only a run of one to three "y" is widened: "M/d/yy" becomes "M/d/yyyy", and "yyyy" or a
		// longer run is left as it is.
		return pattern.replaceAll("(?<!y)y{1,3}(?!y)", "yyyy");
	}
}
