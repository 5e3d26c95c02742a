/*
 * Supplies the repository version stamps (i_vstamp) that describe a cached form template. Keys are
 * XFormsCacheKey instances carrying a template id, a locale and a fallback-to-English flag. The
 * constructor wraps the given cache and marks the decorator repository aware. querySchemaIVStamp
 * and queryResourceIVStamp read the stamps of the schema and of the best-matching localized
 * resource related to the template, while queryDocbaseIVStamp returns -1 without querying. Both
 * queries run on a session the caller passes in.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.tools.xforms.KeyValuePair;
import com.emc.documentum.bpm.infra.cache.Cache;
import com.emc.documentum.bpm.infra.cache.extension.decorator.BPMCacheValidationDecorator;

import java.io.Serializable;
import java.util.Locale;

/*
 * The AbstractXFormsTemplateCache is a customized BPMCacheValidationDecorator.
 * In the cache, key is XFormsCacheKey, it's defined with three parts: template object id,
 * locale, and fallback to english. In the value part, it's the IxformsTemplateCacheValue.
 */
public abstract class AbstractXFormsTemplateCache extends BPMCacheValidationDecorator
{
	public AbstractXFormsTemplateCache(Cache cache)
	{	
		super.cache = cache;
		super.setRepositoryAware(true);
	}
	
	protected int queryDocbaseIVStamp(Serializable keyObj) throws DfException
	{
		return -1;
	}
	
	
	protected int querySchemaIVStamp(IDfSession session, Serializable keyObj) throws DfException
	{
		// -1 is returned when no schema row is found for the template.
		int schemaIVStamp = -1;
		
		// Get the schema i_vstamp info
		XFormsCacheKey key = (XFormsCacheKey)keyObj;
        // Schema and form are joined through dm_relation rows named dm_xfm_form_schema, with the
        // form as parent and the schema as child.
        StringBuilder strB = new StringBuilder("SELECT i_vstamp FROM dm_xfm_schema (all) s, dm_relation rl, dm_xfm_form (all) f WHERE ");
        strB.append("rl.relation_name='dm_xfm_form_schema' AND rl.child_id=s.r_object_id AND rl.parent_id=f.r_object_id ");
        strB.append("AND f.r_object_id ='");
        // The template id is quote-escaped before it is placed inside the string literal.
        strB.append(DfUtil.escapeQuotedString(String.valueOf(key.getTemplateId()))).append("'");
        IDfQuery query = new DfQuery();
        query.setDQL(strB.toString());

        IDfCollection collection = null;
        try
        {
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            // Only the first row is read, so if several schemas match, the query's row order
            // decides which stamp is returned.
            if(collection.next())
            {
            	schemaIVStamp = collection.getInt("i_vstamp");
            }
        }
        finally
        {
            // The collection is closed even when execute or getInt throws; the session belongs to
            // the caller and is left open.
            if (collection != null)
            {
                collection.close();
            }
        }
        
        return schemaIVStamp;
	}
	
	/**
	 * Returns the chosen resource's language code paired with its stamp as a string, or null when
	 * no usable resource exists.
	 */
	protected KeyValuePair queryResourceIVStamp(IDfSession session, XFormsCacheKey key) throws DfException
	{
		KeyValuePair kvp = null;
		Locale locale = key.getLocale(); // requested locale
		boolean bFallbackToEnLocale = key.isFallbackToEnglishLocale();
		
		// Query the resource i_vstamp info
        StringBuilder strB = new StringBuilder("SELECT r.i_vstamp AS r_stamp, r.language_code FROM dm_xfm_form (all) f, dm_xfm_resource (all) r, dm_relation rl WHERE rl.parent_id=r.r_object_id ");
        strB.append("AND rl.child_id=f.r_object_id AND rl.relation_name='dm_xfm_resource_form' ");
        strB.append("AND f.r_object_id='");
        strB.append(DfUtil.escapeQuotedString(String.valueOf(key.getTemplateId()))).append("'");
        // Candidates are limited to four codes: the full locale, its language, en_US and en; for
        // fr_CA that is fr_CA, fr, en_US and en.
        strB.append(" AND r.language_code in('").append(DfUtil.escapeQuotedString(locale.toString()));
        strB.append("', '").append(DfUtil.escapeQuotedString(locale.getLanguage())).append("','");
        strB.append("en_US', 'en')");
        
        IDfQuery query = new DfQuery();
        query.setDQL(strB.toString());

        IDfCollection collection = null;
        boolean bEnLocaleFound = false;        
        int enResStamp = 0;
        String enLoc = null;
        
        try
        {
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);

            while(collection.next())
            {
            	int iResStamp = collection.getInt("r_stamp");
            	String resLocale = collection.getString("language_code");
            	
            	// A row matching the requested locale or its language wins at once. For fr_CA, a
            	// row fr gives ("fr", stamp) and the loop stops. Row order decides between fr_CA
            	// and fr.
            	if(resLocale.equals(locale.toString()) || resLocale.equals(locale.getLanguage()))
            	{
            		kvp = new KeyValuePair(resLocale, String.valueOf(iResStamp));
            		// Clearing the flag stops an English row seen earlier from replacing this
            		// match after the loop.
            		bEnLocaleFound = false;
            		break;
            	}
            	
        		// English rows are remembered only when fallback is on. A later English row
        		// overwrites an earlier one, so the last en_US or en row returned is kept.
        		if(bFallbackToEnLocale && (resLocale.equals("en_US") || resLocale.equals("en")))    		
        		{
        			enResStamp = iResStamp;
        			enLoc = resLocale;
        			bEnLocaleFound = true;
        		}
            }

            // With no requested-locale match, the remembered English stamp is used; if none was
            // seen, kvp stays null.
            if(bEnLocaleFound)
            	kvp = new KeyValuePair(enLoc, String.valueOf(enResStamp));
        }
        finally
        {
            if (collection != null)
            {
                collection.close();
            }
        }

        return kvp;
	}
}
