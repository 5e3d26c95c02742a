// Stand-in for the content repository client (com.seldevia.fc): query text helpers.
package com.seldevia.fc.common;

public final class DfUtil
{
	private DfUtil()
	{
	}

	/** Doubles each single quote, so the value can stand inside a quoted literal; null stays null. */
	public static String escapeQuotedString(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
}
