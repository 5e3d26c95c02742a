/*
 * Builds an AdaptorsConfiguration from the repository named by docbaseName, through a session
 * taken from and released back to the session manager. Each call reads anew: always the public
 * configurations, and, when a form template id is given and the configuration type exists, also
 * the private configurations related to that template or to its schema. Queries and object loading
 * go through AdaptorConfigurationUtility, and a repository failure surfaces as AdaptorException.
 */
package com.seldevia.xforms.docbase;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.AdaptorsConfiguration;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfigurationService;

import java.util.Collection;

/**
 * Supplies the adaptor configurations stored in a repository: the public ones, and for a form
 * template also the private ones related to it or to its schema.
 */
public class DocbaseAdaptorConfigurationService implements IAdaptorConfigurationService
{
	/**
	 * The stamp of the service as a whole; configurations read from objects carry their i_vstamp.
	 */
	public static final int CONFIGURATION_STAMP = -1;

	/**
	 * Both must be set, through the constructor or the setters, before any configuration is
	 * loaded; deactivate clears them again.
	 */
	private IDfSessionManager sessionManager = null;
	private String docbaseName = null;

	public DocbaseAdaptorConfigurationService()
	{
	}

	public DocbaseAdaptorConfigurationService(IDfSessionManager sessionManager, String docbaseName)
	{
		this.sessionManager = sessionManager;
		this.docbaseName = docbaseName;
	}

	public void setSessionManager(IDfSessionManager sessionManager)
	{
		this.sessionManager = sessionManager;
	}

	public void setDocbaseName(String docbaseName)
	{
		this.docbaseName = docbaseName;
	}

	public AdaptorsConfiguration getAdaptorsConfiguration(String formTemplateId) throws AdaptorException
	{
		return load(formTemplateId);
	}

	public AdaptorsConfiguration getAdaptorsConfiguration() throws AdaptorException
	{
		return load(null);
	}

	/**
	 * Same as the no-argument getAdaptorsConfiguration: only public configurations, as no form
	 * template is given.
	 */
	public AdaptorsConfiguration getAdaptorConfiguration() throws AdaptorException
	{
		return load(null);
	}

	public int getAdaptorConfigurationStamp() throws AdaptorException
	{
		return CONFIGURATION_STAMP;
	}

	public void deactivate()
	{
		this.sessionManager = null;
		this.docbaseName = null;
	}

	/**
	 * With formTemplateId null only public configurations are read; otherwise the public ones come
	 * first and the private ones follow in query order.
	 */
	private AdaptorsConfiguration load(String formTemplateId) throws AdaptorException
	{
		AdaptorsConfiguration configurations = new AdaptorsConfiguration();
		IDfSession session = null;
		try
		{
			session = this.sessionManager.getSession(this.docbaseName);
			add(configurations, AdaptorConfigurationUtility.queryPublicAdaptorConfigurations(session));
			// The type check avoids querying a type the repository lacks; the form is loaded only
			// to find its schema id for the relation condition.
			if (formTemplateId != null && session.getType(AdaptorConfigurationUtility.TYPE) != null)
			{
				IDctmForm form = (IDctmForm) session.getObject(new DfId(formTemplateId));
				add(configurations, AdaptorConfigurationUtility.loadAll(session, "select c.r_object_id from " + AdaptorConfigurationUtility.TYPE
					+ " c, dm_relation r where c.is_public=false and " + AdaptorConfigurationUtility.privateRelations(formTemplateId, form.getSchemaId().getId())));
			}
		}
		catch (DfException e)
		{
			throw new AdaptorException(e);
		}
		finally
		{
			// The session stays null when getSession throws, so only a session actually obtained
			// is released, on success and on failure alike.
			if (session != null)
			{
				this.sessionManager.release(session);
			}
		}
		return configurations;
	}

	private static void add(AdaptorsConfiguration configurations, Collection<IAdaptorConfiguration> found)
	{
		for (IAdaptorConfiguration configuration : found)
		{
			configurations.add(configuration);
		}
	}
}
