package com.seldevia.xforms.engine.cache;

import com.seldevia.xforms.engine.XFormsProcessor;

/**
 * IXFormsProcessorCacheValue extends IXFormsCacheValue
 * 
 * @see IXFormsCacheValue
 */
public interface IXFormsProcessorCacheValue extends IXFormsCacheValue
{
	/**
	 * Get the XFormsProcessor stored into the cache.
	 * 
	 * @return the xformsProcessor if exists in the cache , otherwise return null
	 */
    public XFormsProcessor getProcessor();
}
