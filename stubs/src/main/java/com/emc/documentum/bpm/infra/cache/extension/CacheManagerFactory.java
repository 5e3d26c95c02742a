// Stand-in for the cache framework: gives the process's cache manager.
package com.emc.documentum.bpm.infra.cache.extension;

import com.emc.documentum.bpm.infra.cache.CacheManager;

public class CacheManagerFactory
{
	private static final CacheManager MANAGER = new CacheManager();

	public static CacheManager getCacheManager()
	{
		return MANAGER;
	}
}
