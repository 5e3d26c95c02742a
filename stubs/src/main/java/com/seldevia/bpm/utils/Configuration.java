// Stand-in for the process platform's settings (com.seldevia.bpm.utils): whether its cache framework may be used.
package com.seldevia.bpm.utils;

public class Configuration
{
	/** The cache framework stand-in is always there. */
	public static boolean isBPMCacheSupported()
	{
		return true;
	}
}
