package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.engine.cache.XFormsAdaptorInfoCacheHandler;
import com.seldevia.xforms.engine.cache.XFormsAdaptorInfoCacheKey;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This is the cached version for AdaptorContext. The adaptor info is not stored in the context; instead the adaptor configuration is
 * looked up through XFormsAdaptorInfoCacheHandler on every call.
 */
public class CachedAdaptorContext extends AdaptorContext implements Serializable
{
	private static final long serialVersionUID = -8103486518958984958L;

	/**
	 * Passes a null configuration service; every inherited path that calls that service would fail
	 * here.
	 */
	public CachedAdaptorContext(IDfSessionManager sessionManager, String docbaseName)
	{
		super(null, sessionManager, docbaseName);
	}

	private static Logger logger = Logger.getLogger(CachedAdaptorContext.class);

	/**
	 * Builds a new adaptor instance on every call and never stores it in dataSourceAdaptors.
	 * Returns null when the cache has no config for the key.
	 */
	public synchronized AdaptorInfo getAdaptor(String adaptorName) throws AdaptorException
	{
		XFormsAdaptorInfoCacheKey key;

		if (adaptorName.startsWith("."))
		{
			// Form-local names are keyed with the template id; when that id is null the key
			// carries null.
			key = new XFormsAdaptorInfoCacheKey(formTemplateId, adaptorName);
		}
		else
		{
			key = new XFormsAdaptorInfoCacheKey(adaptorName);
		}

		// Try to get adaptor info from the cache
		XFormsAdaptorInfoCacheHandler handler = new XFormsAdaptorInfoCacheHandler(key, sessionManager, docbaseName);
		IAdaptorConfiguration adaptorConfig = handler.getAdaptorConfig();

		if (adaptorConfig != null)
		{
			// Create an instance from the configuration
			return createAdaptorInfo(adaptorConfig, sessionManager, docbaseName);
		}

		return null;
	}

	/**
	 * Creates and initializes a whole adaptor just to read its configuration. Failures are logged
	 * and give null.
	 */
	public IAdaptorConfiguration getAdaptorConfiguration(String adaptorName)
	{
		try
		{
			AdaptorInfo adaptorInfo = getAdaptor(adaptorName);
			if (adaptorInfo == null)
			{
				return null;
			}
			
			return adaptorInfo.getConfiguration();
		}
		catch (AdaptorException e)
		{
			logger.warn("Get adaptor form cache throws an exception.", e);
			return null;
		}
	}

}
