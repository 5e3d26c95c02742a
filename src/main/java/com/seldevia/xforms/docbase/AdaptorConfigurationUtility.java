package com.seldevia.xforms.docbase;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.datamodel.util.SchemaUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.exolab.castor.xml.schema.ElementDecl;

/**
 * Reads adaptor configurations from their repository objects (type dmc_xfm_adaptor_config). A
 * public configuration has the id of its object name; a form-local one, related to a form by
 * dmc_xfm_adaptor_form or to its schema by dmc_xfm_adaptor_schema, has "." and its object name.
 */
public final class AdaptorConfigurationUtility
{
	/**
	 * Callers also pass this to session.getType and treat null as a repository without the type.
	 */
	static final String TYPE = "dmc_xfm_adaptor_config";

	private AdaptorConfigurationUtility()
	{
	}

	/**
	 * All public configurations; empty when the repository has no adaptor configuration type.
	 */
	public static Collection<IAdaptorConfiguration> queryPublicAdaptorConfigurations(IDfSession session) throws DfException
	{
		if (session.getType(TYPE) == null)
		{
			return new ArrayList<IAdaptorConfiguration>();
		}
		return loadAll(session, "select r_object_id from " + TYPE + " where is_public=true");
	}

	/**
	 * The configuration the form template sees under the name, or null.
	 */
	public static IAdaptorConfiguration queryAdaptorConfiguration(String adaptorId, String templateId, IDfSession session) throws DfException
	{
		IDfCollection collection = query(adaptorId, templateId, session);
		try
		{
			// Only the first row counts. The private query can return a configuration twice when
			// it is related to both the form and its schema; either row names the same object.
			return collection.next() ? loadAdaptorConfiguration((IDctmAdaptor) session.getObject(collection.getId("r_object_id"))) : null;
		}
		finally
		{
			// Closed even when loading the object throws.
			collection.close();
		}
	}

	/**
	 * The i_vstamp of the configuration the form template sees under the name, or -1.
	 */
	public static int queryAdaptorConfigurationVStamp(String adaptorId, String templateId, IDfSession session) throws DfException
	{
		IDfCollection collection = query(adaptorId, templateId, session);
		try
		{
			return collection.next() ? collection.getInt("i_vstamp") : -1;
		}
		finally
		{
			collection.close();
		}
	}

	public static IAdaptorConfiguration loadAdaptorConfiguration(IDctmAdaptor adaptor) throws DfException
	{
		AdaptorConfiguration configuration = new AdaptorConfiguration();
		// The "." prefix marks a private id. query strips it again, so ".lookup" finds the private
		// object named "lookup".
		configuration.id = (adaptor.IsPublicAdaptor() ? "" : ".") + adaptor.getObjectName();
		configuration.type = adaptor.getImplType();
		configuration.implementation = adaptor.getImplementation();
		configuration.description = adaptor.getDescription();
		configuration.initParams = adaptor.getInitParams();
		// Parameters keep the map's iteration order.
		configuration.inputParameters = adaptor.getInputParameters().values().toArray(new IAdaptorParameterInfo[0]);
		configuration.vStamp = adaptor.getVStamp();
		ByteArrayInputStream schema = adaptor.getOutputSchema();
		if (schema != null)
		{
			try
			{
				// Only the first element declaration is kept. A schema without any leaves
				// elementDecl null.
				Iterator<ElementDecl> elements = SchemaUtility.getSchema(schema).getElementDecls().iterator();
				configuration.elementDecl = elements.hasNext() ? elements.next() : null;
			}
			catch (IOException e)
			{
				// For private configurations the id in the message keeps its "." prefix.
				throw new DfException("Cannot read the output schema of adaptor " + configuration.id, e);
			}
		}
		return configuration;
	}

	/**
	 * Loads the configuration of each r_object_id the query returns.
	 */
	static Collection<IAdaptorConfiguration> loadAll(IDfSession session, String dql) throws DfException
	{
		List<IAdaptorConfiguration> configurations = new ArrayList<IAdaptorConfiguration>();
		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
		try
		{
			while (collection.next())
			{
				// Each row loads a full object, so a configuration named by several rows is loaded
				// once per row.
				configurations.add(loadAdaptorConfiguration((IDctmAdaptor) session.getObject(collection.getId("r_object_id"))));
			}
		}
		finally
		{
			collection.close();
		}
		return configurations;
	}

	/**
	 * r_object_id and i_vstamp of the configuration a name resolves to: a name with a leading "."
	 * finds a private configuration related to the form or its schema, any other a public one.
	 */
	private static IDfCollection query(String adaptorId, String templateId, IDfSession session) throws DfException
	{
		// The name goes inside a quoted DQL literal, hence the escaping. The "." is stripped
		// first.
		String name = DfUtil.escapeQuotedString(adaptorId.startsWith(".") ? adaptorId.substring(1) : adaptorId);
		String dql;
		// Without the type, a "." name falls through to the public query with the stripped name.
		if (adaptorId.startsWith(".") && session.getType(TYPE) != null)
		{
			// templateId must be the id of a form. Its schema id enters the relation condition.
			IDctmForm form = (IDctmForm) session.getObject(new DfId(templateId));
			dql = "select c.r_object_id, c.i_vstamp from " + TYPE + " c, dm_relation r where c.object_name='" + name + "' and c.is_public=false and "
				+ privateRelations(templateId, form.getSchemaId().getId());
		}
		else
		{
			dql = "select r_object_id, i_vstamp from " + TYPE + " where object_name='" + name + "' and is_public=true";
		}
		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		return query.execute(session, IDfQuery.DF_READ_QUERY);
	}

	/**
	 * The condition that relates configuration c by relation r to the form or to its schema.
	 */
	static String privateRelations(String templateId, String schemaId)
	{
		// In both relations the configuration is the parent. The ids are escaped because they go
		// into quoted literals.
		return "((r.relation_name='dmc_xfm_adaptor_form' and r.parent_id=c.r_object_id and r.child_id='" + DfUtil.escapeQuotedString(templateId) + "') "
			+ "or (r.relation_name='dmc_xfm_adaptor_schema' and r.parent_id=c.r_object_id and r.child_id='" + DfUtil.escapeQuotedString(schemaId) + "'))";
	}

	/**
	 * Filled field by field by loadAdaptorConfiguration. It has no setters, so its values stay as
	 * loaded.
	 */
	private static class AdaptorConfiguration implements IAdaptorConfiguration
	{
		private String id;
		private String type;
		private String implementation;
		private String description;
		private Properties initParams;
		private IAdaptorParameterInfo[] inputParameters;
		private ElementDecl elementDecl;
		private int vStamp;

		public String getId()
		{
			return id;
		}

		public String getType()
		{
			return type;
		}

		public String getImplementation()
		{
			return implementation;
		}

		public String getDescription()
		{
			return description;
		}

		public Properties getInitParams()
		{
			return initParams;
		}

		public IAdaptorParameterInfo[] getInputParameters()
		{
			return inputParameters;
		}

		public ElementDecl getElementDecl()
		{
			return elementDecl;
		}

		public int getVStamp()
		{
			return vStamp;
		}
	}
}
