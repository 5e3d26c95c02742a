// Stand-in for the cache framework: a cache that fills itself on a miss and checks a hit against the repository.
package com.emc.documentum.bpm.infra.cache.extension.decorator;

import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.CacheElement;
import com.emc.documentum.bpm.infra.cache.extension.ClientContext;
import com.emc.documentum.bpm.infra.cache.extension.ICacheValue;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

import java.io.Serializable;

/**
 * Wraps the cache in the field cache; values go there under their own keys. A read that misses
 * calls createValue, which stores what it finds; a hit on a repository-aware cache first goes
 * through updateElement. The session manager and repository are those the calling thread set in
 * ClientContext.
 */
public abstract class BPMCacheValidationDecorator implements Cache
{
	protected Cache cache;

	private boolean repositoryAware;

	protected BPMCacheValidationDecorator()
	{
	}

	public void setRepositoryAware(boolean repositoryAware)
	{
		this.repositoryAware = repositoryAware;
	}

	public boolean isRepositoryAware()
	{
		return repositoryAware;
	}

	protected IDfSessionManager getSessionManager()
	{
		return ClientContext.getSessionManager();
	}

	protected String getDocbase()
	{
		return ClientContext.getDocbase();
	}

	/** Reads the value of the key from the repository and stores it in cache. */
	protected abstract void createValue(Serializable key) throws DfException;

	/** The repository's current version stamp of the key's value. */
	protected abstract int queryDocbaseIVStamp(Serializable key) throws DfException;

	/** Reads the value again when it carries a version stamp other than the repository's. */
	protected void updateElement(CacheElement element, Serializable key) throws DfException
	{
		Object value = element.getValue();
		if (value instanceof ICacheValue && ((ICacheValue) value).getDocbaseIVStamp() != queryDocbaseIVStamp(key))
		{
			remove(key);
			createValue(key);
		}
	}

	public Object getNonSerializedValue(Serializable key)
	{
		CacheElement element = cache.getElement(key);
		if (element != null && !repositoryAware)
		{
			return element.getValue();
		}
		if (element == null)
		{
			createValue(key);
		}
		else
		{
			updateElement(element, key);
		}
		element = cache.getElement(key);
		return element == null ? null : element.getValue();
	}

	public void putNonSerializedValue(Serializable key, Object value)
	{
		cache.putNonSerializedValue(key, value);
	}

	public CacheElement getElement(Serializable key)
	{
		return cache.getElement(key);
	}

	public void remove(Serializable key)
	{
		cache.remove(key);
	}

	public void removeAll()
	{
		cache.removeAll();
	}

	public String getName()
	{
		return cache.getName();
	}
}
