/*
 * Gives one caller access to a single key in the cache named XFormsProcessorCache, storing
 * processor values wrapped in a SoftReference and reading them back with the first hit remembered
 * on the handler. setXFormsProcessorCacheValue builds the value from its stamps and processor, and
 * getXFormsProcessorCacheValue unwraps the processor from whatever the lookup returns.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.xforms.engine.XFormsProcessor;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.emc.documentum.bpm.infra.cache.Cache;

import java.io.Serializable;
import java.lang.ref.SoftReference;

public class XFormsProcessorCacheHandler extends AbstractXFormsCacheHandler 
{
    public XFormsProcessorCacheHandler(Serializable key, IDfSessionManager sessMgr, String docbase)
    {
    	super(key, sessMgr, docbase);
    }
    
    protected String getCacheName()
    {
        return "XFormsProcessorCache";
    }
    
    public void setXFormsProcessorCacheValue(int schemaIVStamp, String langCode,
                                             int resIVStamp, XFormsProcessor xformsProcessor)
    	throws XFormsProcessorException
    {
        IXFormsProcessorCacheValue value = new XFormsProcessorCacheValue(schemaIVStamp, langCode,
                                                                         resIVStamp, xformsProcessor);
        setXFormsCacheValue(value);
    }
    
    public XFormsProcessor getXFormsProcessorCacheValue()
    	throws XFormsProcessorException
    {
        IXFormsProcessorCacheValue cacheValue = (IXFormsProcessorCacheValue)getXFormsCacheValue();
        return cacheValue != null ? cacheValue.getProcessor() : null;
    }
    
    /**
     * get the cached value for the key. The value is looked up in the cache
     * on first access and kept afterwards.
     */
    public IXFormsCacheValue getXFormsCacheValue()
    	throws XFormsProcessorException
    {
        // A miss leaves m_cacheValue null, so the next call queries the cache again; once a value
        // is found, later calls return it without touching the cache, even if it has since been
        // removed or replaced there.
        if(m_cacheValue == null)
        {
            Cache cache = getCache(getCacheName());
            // A missing cache, a missing entry or a reference the collector has cleared all give
            // null.
            SoftReference ref = cache != null ? (SoftReference)cache.getNonSerializedValue(m_key) : null;
            m_cacheValue = ref != null ? (IXFormsCacheValue)ref.get() : null;
        }
        
        return m_cacheValue;
    }
    
    /**
     * put the value into the cache, wrapped in a soft reference.
     */
    public void setXFormsCacheValue(IXFormsCacheValue cacheValue) 
    	throws XFormsProcessorException
    {
        Cache cache = getCache(getCacheName());
        // Without a cache of this name the value is silently dropped; m_cacheValue is not set here
        // either, so a later get on this handler still reads the cache.
        if(cache != null)
        {
            // The soft reference lets the collector reclaim the processor under memory pressure,
            // so readers treat a cleared reference as a miss.
            SoftReference xformsCacheValue = new SoftReference(cacheValue);
            cache.putNonSerializedValue(m_key, xformsCacheValue);
        }
    }
}
