package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.CacheManager;
import com.emc.documentum.bpm.infra.cache.extension.CacheManagerFactory;
import com.emc.documentum.bpm.infra.cache.extension.ClientContext;

import java.io.Serializable;

/**
 * The abstract class that handles the XForms cache.
 * 
 * If the <code>m_cacheValue</code> has been initialized, return it directly.
 * Otherwise, get it from the cache manager.
 *
 */
public abstract class AbstractXFormsCacheHandler
{
	protected String m_docbaseName;
	protected IDfSessionManager m_sessionMgr;
	protected IXFormsCacheValue m_cacheValue;
	protected Serializable m_key;
	
	/**
	 * Get the named cache after setting the IDfSessionManager and Docbase on the client context.
	 *
	 */
	protected Cache getCache(String strCacheName)
	{
        // Set first so the cache manager lookup sees this handler's session manager and docbase.
        ClientContext.setDocbaseInfo(m_sessionMgr, m_docbaseName);

        CacheManager cacheMgr = CacheManagerFactory.getCacheManager();

        // Returns null when no cache manager is available.
        return (null == cacheMgr) ? null : cacheMgr.getCache(strCacheName);
	}
	
	/**
	 * Create a AbstractXFormsCacheHandler.
	 * 
	 * @param keyVal - the cache key.
	 * @param sessionMgr
	 * @param docbaseName
	 */
	public AbstractXFormsCacheHandler(Serializable keyVal, IDfSessionManager sessionMgr
			, String docbaseName)
	{
		m_docbaseName = docbaseName;
		m_sessionMgr = sessionMgr;
		m_cacheValue = null;
		m_key = keyVal;
	}
	
	/**
	 * Get the cached value for the key
	 * 
	 * @return IXFormsCacheValue
	 * @throws XFormsProcessorException on errors in retrieving the 
	 * IXformsCacheValue from the cache.
	 */
	public IXFormsCacheValue getXFormsCacheValue() throws XFormsProcessorException
	{
        try
        {
            // Memoized per handler: after a non-null read the cache is not consulted again. A null
            // result, or no cache available, is fetched again on the next call.
            if (null == m_cacheValue)
            {
            	Cache cache = getCache(this.getCacheName());
            	m_cacheValue = (null == cache) ? null : (IXFormsCacheValue) cache.getNonSerializedValue(m_key);
            }
            
        } 
        catch (Exception e)
        {
            throw new XFormsProcessorException(e);
        }
        
        return m_cacheValue;
	}
	
	/**
	 * Add or update the IXFormsCacheValue
	 * 
	 * @param cacheValue the IXFormsCacheValue - the value to put in the cache
	 * @throws XFormsProcessorException on errors in putting the IXformsCacheValue into the cache
	 */
	public void setXFormsCacheValue(IXFormsCacheValue cacheValue) throws XFormsProcessorException
	{
        try
        {
            // When no cache is available the put is skipped without error.
            Cache cache = getCache(this.getCacheName());
            
            if(null != cache)
            	cache.putNonSerializedValue(m_key, cacheValue);
        } 
        catch (Exception e)
        {
            // Any failure, including runtime exceptions, is wrapped in XFormsProcessorException.
            throw new XFormsProcessorException(e);
        }		
	}
	
	protected abstract String getCacheName();
}
