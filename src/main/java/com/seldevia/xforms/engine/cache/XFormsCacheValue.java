package com.seldevia.xforms.engine.cache;

import com.emc.documentum.bpm.infra.cache.extension.CacheValue;

/**
 * Pairs a cached object with the repository version stamp it was read at.
 */
class XFormsCacheValue extends CacheValue implements IXFormsCacheValue
{
	public XFormsCacheValue(int vStamp, Object object)
	{
		super(vStamp, object);
	}
}
