/*
 * Holds a key and its text, set once by the constructor, as ResourceUtility reads them from
 * localised resource streams.
 */
package com.seldevia.tools.xforms;

import java.io.Serializable;

public class KeyValuePair implements Serializable
{
	private String key;
	private String value;

	public KeyValuePair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return this.key;
	}

	public String getValue()
	{
		return this.value;
	}
}
