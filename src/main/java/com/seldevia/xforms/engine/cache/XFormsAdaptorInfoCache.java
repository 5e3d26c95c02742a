/*
 * Fills an adaptor configuration cache that is tied to a repository. On the first request for a
 * docbase, createValue stores every public adaptor configuration under a key holding only the
 * adaptor id. It then queries the requested key's configuration, unless that preload already
 * stored it. Each value pairs a configuration with its repository version stamp, and
 * queryDocbaseIVStamp reads the current stamp for a key. The set of preloaded docbases is shared
 * state, and removeAll clears it so the next request preloads again.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.docbase.AdaptorConfigurationUtility;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.extension.decorator.BPMCacheValidationDecorator;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class XFormsAdaptorInfoCache extends BPMCacheValidationDecorator
{
	private static Logger logger = Logger.getLogger(XFormsAdaptorInfoCache.class);
	
	public XFormsAdaptorInfoCache(Cache cache)
	{
		// Wraps the given cache; createValue writes its entries straight into it.
		this.cache = cache;

		this.setRepositoryAware(true);
	}

	/**
	 * Docbases that have already been preloaded; entries are added once per docbase and removed
	 * only by removeAll.
	 */
	private Set<String> loadedDocbases = new HashSet<String>();
	
	protected void createValue(final Serializable key)
	throws DfException
	{
		XFormsAdaptorInfoCacheKey adaptorInfoKey = (XFormsAdaptorInfoCacheKey)key;
		
		IDfSession session = null;
		IDfSessionManager sessionMgr = this.getSessionManager();
		
		IAdaptorConfiguration aptConfig = null;
		
		try
		{
			String docbase = getDocbase();
			
			session = sessionMgr.getSession(docbase);
			
			// On first access to a docbase, preload all public adaptor configurations
			if(!loadedDocbases.contains(docbase))
			{
				boolean found = false;
				
				Collection<IAdaptorConfiguration> adaptorConfigurations = AdaptorConfigurationUtility.queryPublicAdaptorConfigurations(session);

				for(IAdaptorConfiguration info : adaptorConfigurations)
				{
					try
					{
						XFormsAdaptorInfoCacheKey cacheKey = new XFormsAdaptorInfoCacheKey(info.getId());
						cache.putNonSerializedValue(cacheKey, new XFormsCacheValue(info.getVStamp(), info));
						// This matches only when the requested key has no template id, because
						// preload keys carry only the adaptor id; a key with a template id always
						// falls through to the single query below.
						if(adaptorInfoKey.equals(cacheKey)){
							found = true;
						}
					}
					catch(Exception e)
					{
						// A configuration that cannot be stored is logged at debug level and
						// skipped, so the rest still load.
						logger.debug(e.getMessage());
					}				
				}
				
				// The docbase is marked as loaded even if some entries failed, so the preload is
				// not retried for it.
				loadedDocbases.add(docbase);
				
				if(found)
				{
					return;
				}
			}

			aptConfig = AdaptorConfigurationUtility.queryAdaptorConfiguration(adaptorInfoKey.getAdaptorId(), adaptorInfoKey.getTemplateId(), session);

			if(aptConfig != null)
			{
				// Stored under the requested key, which may include a template id; nothing is
				// stored when the query returns null.
				cache.putNonSerializedValue(key, new XFormsCacheValue(aptConfig.getVStamp(), aptConfig));
			}
		}
		catch(Exception e)
		{
			// aptConfig is still null here if the failure came before the query finished.
			AdaptorInfoLoggingItems loggingItems = new AdaptorInfoLoggingItems(aptConfig, null, null, null);
			
			AdaptorErrorLogging logging = new AdaptorErrorLogging(e, null, null, null, loggingItems);
			
			DfLogger.error("com.seldevia.xforms.adaptor", logging.toString(), null, null);
			
			throw new DfException(e);
		}
		finally
		{
			if(session != null)
			{
				sessionMgr.release(session);
			}
		}
	}
	
	public int queryDocbaseIVStamp(Serializable key)
	throws DfException
	{
		IDfSessionManager sessionMgr = this.getSessionManager();
		
		IDfSession session = null;
		
		try
		{
			session = sessionMgr.getSession(getDocbase());

			XFormsAdaptorInfoCacheKey adaptorInfoKey = (XFormsAdaptorInfoCacheKey)key;

			return AdaptorConfigurationUtility.queryAdaptorConfigurationVStamp(adaptorInfoKey.getAdaptorId(), adaptorInfoKey.getTemplateId(), session);
		}
		finally
		{
			if(session != null)
			{
				sessionMgr.release(session);
			}
		}
	}
	
	@Override
	public void removeAll(){
		super.removeAll();
		loadedDocbases.clear();
	}
}
