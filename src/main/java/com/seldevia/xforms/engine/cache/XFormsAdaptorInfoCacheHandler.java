/*
 * Reads and fills the adaptor configuration cache, using the base handler's session manager,
 * docbase and key. initializeAdaptorCache stores every public configuration under a key holding
 * only the adaptor id. getAdaptorConfig returns the cached configuration for the handler's key,
 * and the key-less constructor leaves that key null.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.docbase.AdaptorConfigurationUtility;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.emc.documentum.bpm.infra.cache.Cache;

import java.io.Serializable;
import java.util.Collection;

public class XFormsAdaptorInfoCacheHandler extends AbstractXFormsCacheHandler
{
    
    public XFormsAdaptorInfoCacheHandler(Serializable key, IDfSessionManager sessionMgr,
            String defaultDocbase)
    {
        super(key, sessionMgr, defaultDocbase);
    }
    
    public XFormsAdaptorInfoCacheHandler(IDfSessionManager sessionMgr,
            String defaultDocbase)
    {
        // With no key, getAdaptorConfig always returns null, so this form is only useful for
        // initializeAdaptorCache.
        super(null, sessionMgr, defaultDocbase);
    }
    
    @Override
    protected String getCacheName()
    {
        return XFormsCacheManager.CACHE_NAME_FORMS_APAPTOR_INFO_CACHE;
    }
    
    public void initializeAdaptorCache() throws DfException{
    	
    	loadAllAdaptorInfos();
    	
    }
    
    private void loadAllAdaptorInfos() throws DfException{
    	
    	Cache cache = this.getCache(getCacheName());
    	
    	IDfSession session = null;
    	try
    	{
    		session = m_sessionMgr.getSession(m_docbaseName);
    		Collection<IAdaptorConfiguration> adaptorConfigurations = AdaptorConfigurationUtility.queryPublicAdaptorConfigurations(session);

    		for(IAdaptorConfiguration info : adaptorConfigurations)
    		{
    			try
    			{
    				// These keys carry no template id, so they equal only keys built with the
    				// one-argument key constructor.
    				cache.putNonSerializedValue(new XFormsAdaptorInfoCacheKey(info.getId()), new XFormsCacheValue(info.getVStamp(), info));
    			}
    			catch(Exception e)
    			{
    				// A failed entry is logged with its configuration and skipped; a failure
    				// getting the session or running the query is thrown to the caller after the
    				// session is released.
    				AdaptorInfoLoggingItems loggingItems = new AdaptorInfoLoggingItems(info, null, null, null);
    				
    				AdaptorErrorLogging logging = new AdaptorErrorLogging(e, null, null, null, loggingItems);
    				
    				DfLogger.error("com.seldevia.xforms.adaptor", logging.toString(), null, null);
    			}
    		}
    	}
    	finally
    	{
    		if(session != null)
    		{
    			m_sessionMgr.release(session);
    		}
    	}
    	
    }
	
	public IAdaptorConfiguration getAdaptorConfig() throws AdaptorException
	{
		try
		{
			if(m_key == null)
			{
				return null;
			}
			
			Cache cache = this.getCache(getCacheName());
			
			// A missing entry gives null, and any failure, including a value that is not an
			// XFormsCacheValue, is rethrown as AdaptorException.
			XFormsCacheValue cacheValue = (XFormsCacheValue)cache.getNonSerializedValue(m_key);
			
			if(cacheValue == null)
			{
				return null;
			}

			return (IAdaptorConfiguration)cacheValue.getObject();    	
		}
		catch(Exception e)
		{
			throw new AdaptorException(e);
		}
	}
	
}
