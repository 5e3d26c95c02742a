// Stand-in for the cache framework: one entry of a cache.
package com.emc.documentum.bpm.infra.cache;

import java.io.Serializable;

public class CacheElement
{
	private final Serializable key;

	private final Object value;

	public CacheElement(Serializable key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Serializable getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}
}
