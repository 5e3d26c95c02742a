// Stand-in for the cache framework: a cached object with the repository version stamp it was read at.
package com.emc.documentum.bpm.infra.cache.extension;

public interface ICacheValue
{
	Object getObject();

	int getDocbaseIVStamp();
}
