// Stand-in for the cache framework: a named cache of objects under serializable keys.
package com.emc.documentum.bpm.infra.cache;

import java.io.Serializable;

public interface Cache
{
	String getName();

	/** The stored object as it was put, or null. */
	Object getNonSerializedValue(Serializable key);

	void putNonSerializedValue(Serializable key, Object value);

	/** The entry under the key, or null. */
	CacheElement getElement(Serializable key);

	void remove(Serializable key);

	void removeAll();
}
