// Stand-in for the cache framework: hands out the configured caches by name.
package com.emc.documentum.bpm.infra.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured caches are the five of the forms engine; each is the decorator class of the same
 * simple name in com.seldevia.xforms.engine.cache, built on first use around a map-backed cache.
 */
public class CacheManager
{
	private static final String DECORATOR_PACKAGE = "com.seldevia.xforms.engine.cache.";

	private static final List<String> NAMES = Arrays.asList("XFormsTemplateCache", "XFormsProcessorCache", "XFormsTemplateIdCache",
		"XFormsAdaptorInfoCache", "XFormsDefaultInstanceCache");

	private final Map<String,Cache> caches = new HashMap<String,Cache>();

	/** The cache of the name, or null for a name not configured. */
	public synchronized Cache getCache(String name)
	{
		Cache cache = caches.get(name);
		if (cache == null && NAMES.contains(name))
		{
			try
			{
				cache = (Cache) Class.forName(DECORATOR_PACKAGE + name).getConstructor(Cache.class).newInstance(new MapCache(name));
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot create cache " + name, e);
			}
			caches.put(name, cache);
		}
		return cache;
	}

	private static class MapCache implements Cache
	{
		private final String name;

		private final Map<Serializable,Object> values = Collections.synchronizedMap(new HashMap<Serializable,Object>());

		MapCache(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public Object getNonSerializedValue(Serializable key)
		{
			return values.get(key);
		}

		public void putNonSerializedValue(Serializable key, Object value)
		{
			values.put(key, value);
		}

		public CacheElement getElement(Serializable key)
		{
			synchronized (values)
			{
				return values.containsKey(key) ? new CacheElement(key, values.get(key)) : null;
			}
		}

		public void remove(Serializable key)
		{
			values.remove(key);
		}

		public void removeAll()
		{
			values.clear();
		}
	}
}
