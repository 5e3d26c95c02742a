package com.seldevia.tools.datamodel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.exolab.castor.types.DateTime;

/**
 * Date formatting for form data.
 */
public final class DataUtility
{
	private DataUtility()
	{
	}

	/**
	 * Formats the date in GMT, e.g. "2004-08-02T11:33:24+0000" for "yyyy-MM-dd'T'HH:mm:ssZ"; a
	 * null date gives null.
	 */
	public static String formatToGMTTimeZone(Date date, String pattern)
	{
		if (date == null)
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// A new formatter per call avoids shared state, since SimpleDateFormat is not safe to
		// share between threads. With GMT, "Z" prints "+0000".
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * Reads a date-time as formatToGMTTimeZone writes it, or in XML Schema form, and formats it in
	 * the given time zone.
	 */
	public static String formatTimeZone(String value, String pattern, TimeZone timeZone) throws ParseException
	{
		Date date;
		try
		{
			// Tried first, for text as formatToGMTTimeZone writes it. Text in another form falls
			// through to Castor's XML Schema reading, and a ParseException from that is passed on.
			date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(value);
		}
		catch (ParseException e)
		{
			date = new DateTime(value).toDate();
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
