// Stand-in for the content repository client (com.seldevia.fc): string helpers.
package com.seldevia.fc.impl.util;

public final class StringUtil
{
	private StringUtil()
	{
	}

	public static boolean isEmptyOrNull(String value)
	{
		return value == null || value.length() == 0;
	}
}
