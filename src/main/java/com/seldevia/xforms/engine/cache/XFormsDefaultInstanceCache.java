/*
 * Caches a form's default instance as a parsed DOM document, keyed by the form's object id string,
 * in a cache tied to a repository. createValue loads the form, then its default instance object
 * and that object's content. It stores the document with the object's version stamp.
 * queryDocbaseIVStamp finds the default instance's stamp for the same form id with a DQL query,
 * and each method gets and releases its own session.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.xforms.docbase.IDctmForm;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.extension.decorator.BPMCacheValidationDecorator;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import org.w3c.dom.Document;

public class XFormsDefaultInstanceCache extends BPMCacheValidationDecorator
{
	public XFormsDefaultInstanceCache(Cache cache)
	{
		this.cache = cache;

		this.setRepositoryAware(true);
	}

	protected void createValue(final Serializable key)
	throws DfException
	{
		ByteArrayInputStream bais = null;

		IDfSession session = null;
		IDfSessionManager sessionMgr = this.getSessionManager();

		int i_vstamp = 0;

		try
		{
			session = sessionMgr.getSession(getDocbase());

			IDctmForm form = (IDctmForm)session.getObject(new DfId(String.valueOf(key)));

			IDfSysObject contentSO = (IDfSysObject)session.getObject(form.getDefaultInstanceId());

			// If the instance object or its content is missing, nothing is stored and no error is
			// raised.
			if(contentSO != null)
			{
				bais = contentSO.getContent();

				i_vstamp = contentSO.getVStamp();
			}

			if(bais != null)
			{
				Document defaultInstance = DOMUtility.loadDocument(bais);

				cache.putNonSerializedValue(key, new XFormsCacheValue(i_vstamp, defaultInstance));
			}
		}
		catch(Exception e)
		{
			throw new DfException(e);
		}
		finally
		{
			if(bais != null)
			{
				try
				{
					// Close failures are ignored, so they cannot hide the first error or skip
					// releasing the session.
					bais.close();
				}
				catch(Exception e) {}
			}
			
			if(session != null)
			{
				sessionMgr.release(session);
			}
		}
	}

	protected int queryDocbaseIVStamp(Serializable key)
	throws DfException
	{
		// Stays -1 when no default instance is related to the form.
		int i_vstamp = -1;

		StringBuilder dqlBuf = new StringBuilder();
		dqlBuf.append("select i.i_vstamp as i_vstamp, i.r_object_id ");
		dqlBuf.append("from dm_xfm_instance (all) i, dm_relation r, dm_xfm_form (all) f ");
		dqlBuf.append("where r.child_id=f.r_object_id ");
		dqlBuf.append("and r.parent_id=i.r_object_id ");
		dqlBuf.append("and r.relation_name='dm_xfm_instance_form' ");
		dqlBuf.append("and i.is_default=true ");
		// Single quotes in the key are doubled so the id stays one DQL string literal; for example
		// a'b becomes a''b.
		dqlBuf.append("and f.r_object_id='").append(String.valueOf(key).replace("'", "''")).append("'");

		IDfQuery dfQuery = new DfQuery();
		dfQuery.setDQL(dqlBuf.toString());

		IDfCollection dfCollection = null;
		IDfSession session = null;

		try
		{
			session = getSessionManager().getSession(getDocbase());
			dfCollection = dfQuery.execute(session, IDfQuery.DF_READ_QUERY);

			// Only the first row is read if several rows match.
			if(dfCollection.next())
			{
				i_vstamp = dfCollection.getInt("i_vstamp");
			}
		}
		finally
		{
			if(dfCollection != null)
			{
				dfCollection.close();
			}

			if(session != null)
			{
				getSessionManager().release(session);
			}
		}

		return i_vstamp;
	}
}
