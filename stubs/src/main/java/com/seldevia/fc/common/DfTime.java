// Stand-in for the content repository client (com.seldevia.fc): a point in time with the query language's patterns.
package com.seldevia.fc.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DfTime implements IDfTime
{
	/** Pattern of times in query text, in getString results and in the stand-in's object files. */
	public static final String DEFAULT_PATTERN = "mm/dd/yyyy hh:mi:ss";

	private final Date date;

	public DfTime(Date date)
	{
		this.date = date;
	}

	/**
	 * Reads "mm/dd/yyyy hh:mi:ss" or "mm/dd/yyyy"; null when the text is neither.
	 */
	public static Date parse(String text)
	{
		String pattern = text.trim().length() > 10 ? DEFAULT_PATTERN : "mm/dd/yyyy";
		SimpleDateFormat format = new SimpleDateFormat(toJavaPattern(pattern));
		format.setLenient(false);
		try
		{
			return format.parse(text.trim());
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	public String asString(String pattern)
	{
		return date == null ? "" : new SimpleDateFormat(toJavaPattern(pattern)).format(date);
	}

	public Date getDate()
	{
		return date;
	}

	/** mm = month, dd = day, yyyy = year, hh = hour (0-23), mi = minutes, ss = seconds. */
	private static String toJavaPattern(String pattern)
	{
		return pattern.replace("mm", "MM").replace("mi", "mm").replace("hh", "HH");
	}
}
