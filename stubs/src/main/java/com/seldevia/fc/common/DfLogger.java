// Stand-in for the content repository client (com.seldevia.fc): its logger, writing through log4j.
package com.seldevia.fc.common;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class DfLogger
{
	private DfLogger()
	{
	}

	public static void debug(Object source, String message, String[] params, Throwable t)
	{
		log(Level.DEBUG, source, message, params, t);
	}

	public static void warn(Object source, String message, String[] params, Throwable t)
	{
		log(Level.WARN, source, message, params, t);
	}

	public static void error(Object source, String message, String[] params, Throwable t)
	{
		log(Level.ERROR, source, message, params, t);
	}

	/**
	 * The category is the source string, or the class name of any other source.
	 */
	private static void log(Level level, Object source, String message, String[] params, Throwable t)
	{
		String category = source == null ? "com.seldevia.fc" : source instanceof String ? (String) source : source.getClass().getName();
		Logger logger = Logger.getLogger(category);
		if (logger.isEnabledFor(level))
		{
			logger.log(level, params == null ? message : MessageFormat.format(message, (Object[]) params), t);
		}
	}
}
