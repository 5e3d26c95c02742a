package com.seldevia.tools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String and stream helpers.
 */
public final class StringUtility
{
	private StringUtility()
	{
	}

	public static boolean isEmptyOrNull(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * The same test as isEmptyOrNull; whitespace counts as content in both.
	 */
	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Replaces every occurrence of target, taken literally; a null source gives null.
	 */
	public static String replace(String source, String target, String replacement)
	{
		// An empty target would match between every pair of characters, so the source is returned
		// unchanged.
		if (source == null || isEmpty(target))
		{
			return source;
		}
		return source.replace(target, (replacement == null) ? "" : replacement);
	}

	public static ByteArrayInputStream getInputStream(ByteArrayOutputStream out)
	{
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Copies the whole stream. A byte array stream is read from its start, so it can be copied
	 * again.
	 */
	public static ByteArrayOutputStream getOutputStream(InputStream in) throws IOException
	{
		if (in instanceof ByteArrayInputStream)
		{
			// reset goes back to the mark, which is the start unless mark() was called. Any other
			// stream is read from its current position and left at its end.
			in.reset();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		return out;
	}
}
