/*
 * Binds the base cache handler, with the key given to its constructor, to the cache named for
 * default form instances.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSessionManager;

import java.io.Serializable;

public class XFormsDefaultInstanceCacheHandler extends AbstractXFormsCacheHandler
{
	public XFormsDefaultInstanceCacheHandler(Serializable key, IDfSessionManager sessionMgr, String defaultDocbase)
	{
		super(key, sessionMgr, defaultDocbase);
	}

	protected String getCacheName()
	{
		return XFormsCacheManager.CACHE_NAME_FORMS_DEFAULT_INSTANCE_CACHE;
	}
}
