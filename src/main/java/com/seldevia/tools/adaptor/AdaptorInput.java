package com.seldevia.tools.adaptor;

import java.io.Serializable;

/**
 * One input of an adaptor spec: a literal value, or a reference whose value is the absolute
 * XPath of the instance node that supplies it.
 */
public class AdaptorInput implements Serializable
{
	private String name;
	private String value;
	private boolean reference;

	public AdaptorInput(String name, String value, boolean reference)
	{
		this.name = name;
		this.value = value;
		this.reference = reference;
	}

	public String getName()
	{
		return this.name;
	}

	public String getValue()
	{
		return this.value;
	}

	public boolean isReference()
	{
		return this.reference;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AdaptorInput))
		{
			return false;
		}
		AdaptorInput other = (AdaptorInput) obj;
		// Inputs are equal only with the same name, value and kind, so a literal "/a" and a
		// reference to /a differ.
		return same(this.name, other.name) && same(this.value, other.value) && this.reference == other.reference;
	}

	public int hashCode()
	{
		// reference is left out of the hash. Equal inputs still hash alike, which is all a hash
		// map needs.
		return ((this.name == null) ? 0 : this.name.hashCode()) * 31 + ((this.value == null) ? 0 : this.value.hashCode());
	}

	private static boolean same(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}
}
