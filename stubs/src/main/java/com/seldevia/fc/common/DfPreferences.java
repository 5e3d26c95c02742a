// Stand-in for the content repository client (com.seldevia.fc): client preferences, read from system properties.
package com.seldevia.fc.common;

import java.util.TimeZone;

public class DfPreferences
{
	private static final DfPreferences INSTANCE = new DfPreferences();

	public static DfPreferences getInstance()
	{
		return INSTANCE;
	}

	/** The folder named by the system property fc.user.dir, or null. */
	public String getUserDirectory()
	{
		return System.getProperty("fc.user.dir");
	}

	/** The zone named by the system property fc.timezone, else the default zone. */
	public String getTimeZone()
	{
		return System.getProperty("fc.timezone", TimeZone.getDefault().getID());
	}
}
