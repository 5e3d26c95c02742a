/*
 * Resolves adaptor names into initialised adaptor instances and caches them in dataSourceAdaptors
 * for the life of the context. On a cache hit, getAdaptor reads the adaptor's version stamp from
 * the repository and rebuilds the entry only when that stamp differs. On a miss, it reloads the
 * configuration set and builds a new entry through createAdaptorInfo, which picks a factory by the
 * configured type and then calls init. The session manager, configuration service and
 * configuration set are transient, so after deserialization only the cache, docbase name and
 * template id remain.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.AdaptorsConfiguration;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfigurationService;
import com.seldevia.xforms.docbase.AdaptorConfigurationUtility;
import com.seldevia.xforms.docbase.DocbaseAdaptorConfigurationService;
import com.seldevia.xforms.docbase.IDctmAdaptor;
import com.seldevia.xforms.docbase.IDctmForm;
import com.seldevia.xforms.engine.datasource.DataSourceAdaptor;
import com.seldevia.xforms.engine.datasource.DataSourceAdaptorException;
import com.seldevia.xforms.engine.datasource.configuration.Adaptor;
import com.seldevia.xforms.engine.datasource.configuration.AdaptorImpl;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class AdaptorContext implements Serializable
{
	private static final long serialVersionUID = -1676986842582678672L;
	private static Logger logger = Logger.getLogger(AdaptorContext.class);

	/**
	 * The key is the adaptor name as given, or the form template id followed by the name when the
	 * name starts with "."; for example template "T1" and ".lookup" give "T1.lookup".
	 */
	protected HashMap<String, AdaptorInfo> dataSourceAdaptors = new HashMap<String, AdaptorInfo>();
	protected transient IAdaptorConfigurationService adaptorConfigurationService = null;
	/**
	 * The cache-hit path of getAdaptor opens sessions through this field, so it must be set again
	 * after deactivate or deserialization.
	 */
	protected transient IDfSessionManager sessionManager = null;
	protected String docbaseName = null;
	/**
	 * Loaded lazily by getAdaptorsConfiguration; it is cleared when the template id changes and on
	 * every cache miss in getAdaptor.
	 */
	protected transient AdaptorsConfiguration adaptorsConfiguration = null;
	protected String formTemplateId = null;

	/**
	 * This constructor leaves the session manager and docbase name null, so they must be supplied
	 * through the setters before a cached adaptor is looked up.
	 */
	public AdaptorContext(IAdaptorConfigurationService adaptorConfigurationService)
	{
		this.adaptorConfigurationService = adaptorConfigurationService;
	}

	public AdaptorContext(IAdaptorConfigurationService adaptorConfigurationService, IDfSessionManager sessionManager, String docbaseName)
	{
		this.adaptorConfigurationService = adaptorConfigurationService;
		this.sessionManager = sessionManager;
		this.docbaseName = docbaseName;
	}

	/**
	 * A docbase-backed configuration service is given the same session manager, so both read from
	 * one source.
	 */
	public synchronized void setSessionManager(IDfSessionManager sessionManager)
	{
		this.sessionManager = sessionManager;

		if ((this.adaptorConfigurationService != null) && (this.adaptorConfigurationService instanceof DocbaseAdaptorConfigurationService))
		{
			((DocbaseAdaptorConfigurationService) this.adaptorConfigurationService).setSessionManager(this.sessionManager);
		}
	}

	public synchronized void setDocbaseName(String docbaseName)
	{
		this.docbaseName = docbaseName;

		if ((this.adaptorConfigurationService != null) && (this.adaptorConfigurationService instanceof DocbaseAdaptorConfigurationService))
		{
			((DocbaseAdaptorConfigurationService) this.adaptorConfigurationService).setDocbaseName(this.docbaseName);
		}
	}

	/**
	 * The configuration set is dropped when no id was set before or the id changes; setting "A"
	 * twice keeps it, while "A" then "B" clears it.
	 */
	public synchronized void setFormTemplateId(String formTemplateId)
	{
		if ((this.formTemplateId == null) || (!formTemplateId.equals(this.formTemplateId)))
		{
			this.adaptorsConfiguration = null;
		}

		this.formTemplateId = formTemplateId;
	}

	public synchronized AdaptorInfo getAdaptor(String adaptorName) throws AdaptorException
	{
		String adaptorInfoKey;
		AdaptorInfo adaptorInfo;

		adaptorInfoKey = adaptorName;

		// A leading dot marks a name that is scoped to the current form template.
		if (adaptorName.startsWith("."))
		{
			adaptorInfoKey = formTemplateId + adaptorName;
		}

		if (dataSourceAdaptors.containsKey(adaptorInfoKey))
		{
			adaptorInfo = dataSourceAdaptors.get(adaptorInfoKey);
			IDfCollection col = null;
			IDfSession session = null;

			try
			{
				// The session is released in the finally block whatever the query outcome.
				session = this.sessionManager.getSession(this.docbaseName);
			}
			catch (DfServiceException e)
			{
				throw new AdaptorException(e);
			}

			try
			{
				IDfQuery query = new DfQuery();

				// The dot prefix is stripped, since the stored object name does not carry it.
				String objectName = (adaptorName.startsWith(".") ? adaptorName.substring(1) : adaptorName);
				// Quotes are doubled so the name stays a DQL string literal
				String quotedObjectName = objectName.replace("'", "''");
				String dql = "";

				// Template-scoped names look for a non-public configuration related either to this
				// form or to the form's schema, and only when that repository type exists; other
				// names look for a public configuration.
				if (adaptorName.startsWith(".") && session.getType("dmc_xfm_adaptor_config") != null)
				{
					IDctmForm formTemplate = (IDctmForm) session.getObject(new DfId(formTemplateId));
					IDfId schemaId = formTemplate.getSchemaId();
					dql = "select c.r_object_id,c.i_vstamp from dmc_xfm_adaptor_config c, dm_relation r where c.object_name='" + quotedObjectName + "' and c.is_public=false and "
							+ "((r.relation_name='dmc_xfm_adaptor_form' and r.parent_id=c.r_object_id and r.child_id='" + formTemplateId + "') " + "or (r.relation_name='dmc_xfm_adaptor_schema' and r.parent_id=c.r_object_id and r.child_id='" + schemaId.getId() + "'))";
				}
				else
				{
					dql = "select r_object_id, i_vstamp from dmc_xfm_adaptor_config where object_name='" + quotedObjectName + "' and is_public=true";
				}

				query.setDQL(dql);

				col = query.execute(session, IDfQuery.DF_READ_QUERY);

				// Only the first matching row is used.
				if (col.next())
				{
					// A differing stamp rebuilds the entry from the repository object; for
					// example, cached 3 and stored 4 triggers a rebuild, while 4 and 4 keeps the
					// cached adaptor.
					if (col.getInt("i_vstamp") != adaptorInfo.getConfiguration().getVStamp())
					{
						IDctmAdaptor dctmAdaptor = (IDctmAdaptor) session.getObject(new DfId(col.getString("r_object_id")));
						IAdaptorConfiguration adaptorConfiguration = AdaptorConfigurationUtility.loadAdaptorConfiguration(dctmAdaptor);

						adaptorInfo = createAdaptorInfo(adaptorConfiguration, this.sessionManager, this.docbaseName);
						this.dataSourceAdaptors.put(adaptorInfoKey, adaptorInfo);
					}
				}
				else if (adaptorInfo.getConfiguration().getVStamp() != this.adaptorConfigurationService.getAdaptorConfigurationStamp())
				{
					// With no matching row, the cached stamp is compared with the service's own
					// stamp instead; the configuration set can still be the one loaded for an
					// earlier call.
					IAdaptorConfiguration adaptorConfiguration = getAdaptorsConfiguration().getAdaptorConfiguration(adaptorName);

					// When the name is no longer configured, the existing cached entry is returned
					// unchanged.
					if (adaptorConfiguration != null)
					{
						adaptorInfo = createAdaptorInfo(adaptorConfiguration, this.sessionManager, this.docbaseName);
						this.dataSourceAdaptors.put(adaptorInfoKey, adaptorInfo);
					}
				}
			}
			catch (DfException e)
			{
				throw new AdaptorException(e);
			}
			finally
			{
				if (col != null)
				{
					try
					{
						col.close();
					}
					catch (DfException e)
					{
						// A failure on close replaces any exception already thrown from the try
						// block; the session is released first.
						this.sessionManager.release(session);
						throw new AdaptorException(e);
					}
				}

				if (session != null)
				{
					this.sessionManager.release(session);
				}
			}
		}
		else
		{
			// Clearing forces a fresh load, so an adaptor added since the last load is found.
			this.adaptorsConfiguration = null;
			IAdaptorConfiguration adaptorConfiguration = getAdaptorsConfiguration().getAdaptorConfiguration(adaptorName);
			if (adaptorConfiguration == null)
			{
				throw new AdaptorException("Adaptor " + adaptorName + " not found.");
			}
			adaptorInfo = createAdaptorInfo(adaptorConfiguration, this.sessionManager, this.docbaseName);
			this.dataSourceAdaptors.put(adaptorInfoKey, adaptorInfo);
		}

		return adaptorInfo;
	}

	/**
	 * Builds and initialises an adaptor without caching it; CachedAdaptorContext calls it on every
	 * lookup.
	 */
	public static AdaptorInfo createAdaptorInfo(IAdaptorConfiguration config, IDfSessionManager sessionManager, String docbaseName) throws AdaptorException
	{
		// An unregistered type surfaces as AdaptorFactoryNotFoundException.
		AdaptorFactory factory = AdaptorFactoryManager.getAdaptorFactory(config.getType());

		AdaptorInfo adaptorInfo = new AdaptorInfo(factory.createAdaptor(config.getImplementation(), sessionManager, docbaseName), config);

		Object implementation = adaptorInfo.getImplementation();
		// A DataSourceAdaptor is initialised with a cloned Adaptor configuration; any other
		// implementation is cast to IAdaptor and gets the original configuration.
		if (implementation instanceof DataSourceAdaptor)
		{
			try
			{
				Adaptor adaptorConfig = AdaptorImpl.cloneAdadptorConfiguration(config);

				((DataSourceAdaptor) implementation).init(adaptorConfig);
			}
			catch (DataSourceAdaptorException e)
			{
				throw new AdaptorException(e);
			}
		}
		else
		{
			((IAdaptor) implementation).init(config);
		}

		return adaptorInfo;
	}

	/**
	 * A failure from one adaptor is logged and the loop continues with the rest; the entries stay
	 * in the map afterwards.
	 */
	public synchronized void destroy()
	{
		for (AdaptorInfo info : dataSourceAdaptors.values())
		{
			try
			{
				Object dataAdaptor = info.getImplementation();

				if (dataAdaptor instanceof DataSourceAdaptor)
				{
					try
					{
						((DataSourceAdaptor) dataAdaptor).destroy();
					}
					catch (DataSourceAdaptorException e)
					{
						throw new AdaptorException(e);
					}
				}
				else
				{
					((IAdaptor) dataAdaptor).destroy();
				}
			}
			catch (AdaptorException e)
			{
				logger.error(e.getMessage(), e);
			}
		}

		deactivate();
	}

	/**
	 * After this, the session manager and docbase name are null until the setters are called
	 * again.
	 */
	public synchronized void deactivate()
	{
		if (this.adaptorConfigurationService != null)
		{
			this.adaptorConfigurationService.deactivate();
		}
		this.sessionManager = null;
		this.docbaseName = null;
	}

	/**
	 * Prefers the set for the current template when the id is non-empty, else the service's
	 * default set, and keeps the result until it is cleared.
	 */
	protected AdaptorsConfiguration getAdaptorsConfiguration() throws AdaptorException
	{
		if (this.adaptorsConfiguration == null)
		{
			if ((this.formTemplateId != null) && (this.formTemplateId.length() > 0))
			{
				this.adaptorsConfiguration = this.adaptorConfigurationService.getAdaptorsConfiguration(this.formTemplateId);
			}
			else
			{
				this.adaptorsConfiguration = this.adaptorConfigurationService.getAdaptorsConfiguration();
			}
		}

		// This check also runs on a cached set, so a null or empty set falls back to the service's
		// getAdaptorConfiguration on every call.
		if ((this.adaptorsConfiguration == null) || (this.adaptorsConfiguration.isEmpty()))
		{
			this.adaptorsConfiguration = adaptorConfigurationService.getAdaptorConfiguration();
		}

		return this.adaptorsConfiguration;
	}

	/**
	 * Any exception is swallowed and reported as null, the same as an unknown name.
	 */
	public IAdaptorConfiguration getAdaptorConfiguration(String adaptorName)
	{
		try
		{
			return getAdaptorsConfiguration().getAdaptorConfiguration(adaptorName);
		}
		catch (Exception e)
		{
			// do nothing
		}
		return null;
	}

}
