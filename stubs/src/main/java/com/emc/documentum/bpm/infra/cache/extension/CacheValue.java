// Stand-in for the cache framework: a cached object with the repository version stamp it was read at.
package com.emc.documentum.bpm.infra.cache.extension;

public class CacheValue implements ICacheValue
{
	private final int vStamp;

	private final Object object;

	public CacheValue(int vStamp, Object object)
	{
		this.vStamp = vStamp;
		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}

	public int getDocbaseIVStamp()
	{
		return vStamp;
	}
}
