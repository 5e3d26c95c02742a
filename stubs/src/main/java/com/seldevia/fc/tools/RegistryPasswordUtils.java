// Stand-in for the content repository client (com.seldevia.fc): stored password decoding.
package com.seldevia.fc.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.seldevia.fc.common.DfException;

public final class RegistryPasswordUtils
{
	/** Marks the stand-in's encoded form: the prefix followed by the Base64 of the UTF-8 text. */
	public static final String PREFIX = "{fc}";

	private RegistryPasswordUtils()
	{
	}

	public static String decrypt(String encoded)
	{
		if (encoded == null || !encoded.startsWith(PREFIX))
		{
			throw new DfException("Not an encoded password");
		}
		try
		{
			return new String(Base64.getDecoder().decode(encoded.substring(PREFIX.length())), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			throw new DfException("Not an encoded password", e);
		}
	}
}
