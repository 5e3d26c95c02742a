package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.extension.decorator.BPMCacheValidationDecorator;

import java.io.Serializable;

/**
 * Caches the id of the form template whose object_name equals the key. Each cached value also
 * holds the i_vstamp read from the same row.
 */
public class XFormsTemplateIdCache extends BPMCacheValidationDecorator{

	public XFormsTemplateIdCache(Cache cache){
		this.cache = cache;
		
		/**
		 * Make the cache repository aware so that we know which docbase
		 * this cache is bound to.
		 */
		setRepositoryAware(true);
	}
	
	/**
	 * Runs on a cache miss: it queries the repository and stores the result. If no row matches,
	 * the value holds a null template id and the stamp -1.
	 */
	protected void createValue(Serializable key) throws DfException {
		String templateId = null; 
		int ivstamp = -1;
		
		IDfSession session = null;
		IDfSessionManager sm = getSessionManager();
		
		IDfQuery dfQuery = newQuery(key);
		IDfCollection col = null;
		try
		{
			session = sm.getSession(getDocbase());
			col = dfQuery.execute(session, IDfQuery.DF_READ_QUERY);
			// Only the first row is read; any further matching rows are ignored.
			if(col.next())
			{
				templateId = col.getString("r_object_id");
				ivstamp = col.getInt("i_vstamp");
			}
			// A value is stored even when no row matched, so later lookups for the same key find
			// an entry.
			cache.putNonSerializedValue(key, new XFormsCacheValue(ivstamp, templateId));
		}
		finally
		{
			// The collection is closed before the session is released, and each only if it was
			// obtained.
			if(col != null)
				col.close();
			if(session != null)
				sm.release(session);				
		}
	}

	/**
	 * Returns the current i_vstamp of the form that the key names, read as createValue reads it,
	 * or -1 if no form has that name.
	 */
	protected int queryDocbaseIVStamp(Serializable key) throws DfException {
		IDfSessionManager sm = getSessionManager();
		IDfSession session = sm.getSession(getDocbase());
		IDfCollection col = null;
		try
		{
			col = newQuery(key).execute(session, IDfQuery.DF_READ_QUERY);
			return col.next() ? col.getInt("i_vstamp") : -1;
		}
		finally
		{
			if(col != null)
				col.close();
			sm.release(session);
		}
	}

	private IDfQuery newQuery(Serializable key) {
		// The key is passed through DfUtil.escapeQuotedString before it goes into the
		// single-quoted literal, so a quote inside the name does not end the string.
		String query = "select r_object_id, i_vstamp from dm_xfm_form " +
				"where definition_state=2 " +
				"and object_name = '" + DfUtil.escapeQuotedString(key.toString()) + "'";
		IDfQuery dfQuery = new DfQuery();
		dfQuery.setDQL(query);
		return dfQuery;
	}

}
