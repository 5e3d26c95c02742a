package com.seldevia.xforms.engine.cache;

import com.emc.documentum.bpm.infra.cache.extension.ICacheValue;

/**
 * <code>IXFormsCacheValue</code> cannot be more restrictive as the BPM cache framework
 * but is used as a marker base interface for implementations of cache values in the
 * XForms BOF.
 * 
 */
public interface IXFormsCacheValue extends ICacheValue
{
}
