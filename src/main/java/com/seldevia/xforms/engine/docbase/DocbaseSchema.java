/*
 * Provides the XML schema of a repository form as SchemaContent: the schema text, a data model
 * parsed from it, a map from normalized XPaths to schema declarations, and validation of instance
 * documents. Each lookup first asks the forms template cache, which is keyed by template id,
 * locale and English-fallback flag. On a miss it reads the object named by the schema id or the
 * template object. The data model and XPath map are built once and kept, and the validating flag
 * is read once at construction. The methods that set these fields are synchronized, except
 * getContent, which also stores the cached data model.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.tools.datamodel.impl.DataModelImpl;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.XPathUtility;
import com.seldevia.xforms.docbase.IDctmForm;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.cache.IXFormsTemplateCacheValue;
import com.seldevia.xforms.engine.cache.XFormsCacheKey;
import com.seldevia.xforms.engine.cache.XFormsCacheManager;
import com.seldevia.xforms.engine.cache.XFormsTemplateCacheHandler;
import com.seldevia.xforms.engine.schema.SchemaContent;
import com.seldevia.xforms.engine.schema.SchemaElementFactory;
import com.seldevia.xforms.engine.schema.SchemaValidator;
import com.seldevia.xforms.engine.schema.ValidatorError;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.exolab.castor.xml.schema.Annotated;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Schema;
import org.w3c.dom.Document;

public class DocbaseSchema implements SchemaContent
{
    private static final Category logger = 
            Logger.getLogger(DocbaseSchema.class);
    
    // Private fields
    private DocbaseXFormsContext m_context = null;
    /**
     * Built lazily by getDataModel or filled from the cache by getContent; once set, getDataModel
     * does not rebuild it.
     */
    private IDataModel m_dataModel;
    private String m_schemaId = null;
    /**
     * Maps a normalized XPath to its schema declaration; built once by getXPaths.
     */
    private Map<String, Annotated> m_xpaths = null;
    /**
     * Decided once in the constructor by isValidating; a later setContext does not change it.
     */
    private boolean m_validating = true;
    
    /**
     * The constructor already contacts the cache or the repository through isValidating, so a
     * repository error surfaces here as an XFormsProcessorException.
     */
    public DocbaseSchema(DocbaseXFormsContext context, String schemaId) throws XFormsProcessorException
    {
        if (context == null)
        {
            throw new NullPointerException("context");
        }
        
        m_context = context;
        m_schemaId = schemaId;
        
        // do not validate if form does not require validation
        m_validating = isValidating();
    }
  
    public String getId()
    {
        return m_schemaId;
    }
    
    private Schema getSchema() throws XFormsProcessorException
    {
        IDataModel dataModel = getDataModel();
        
        return (dataModel != null ? dataModel.getSchema() : null);
    }

    /**
     * Builds the model at most once: from the cache first, and if that yields nothing, by parsing
     * the schema content through SchemaUtility into a new DataModelImpl. Every exception,
     * including an XFormsProcessorException from getContent, comes out wrapped in a new
     * XFormsProcessorException.
     */
    public synchronized IDataModel getDataModel() throws XFormsProcessorException
    {
    	try {
    		long startTime = System.currentTimeMillis();
    		
    		IDfId templateId = m_context.getTemplateId();
    		String sDocbaseName = m_context.getDocbaseName();
    	
    		// first try to get data model from caching framework
    		if (m_dataModel == null)
    		{
    			if (XFormsCacheManager.getInstance().isFormsTemplateCacheAvailable())
    			{
    				if (logger.isDebugEnabled()) logger.debug("DocbaseSchema[" + templateId + 
				            "] getDataModel() from XFormsTemplateCache.");
    				
    				IXFormsTemplateCacheValue cacheValue = getPackageCacheValue(templateId.getId(), sDocbaseName, 
	                               m_context.getSessionManager(), m_context.getLocale(), m_context.isFallbackToEnglishLocale());

                    if (cacheValue != null)
                    {
                        m_dataModel = cacheValue.getDataModel();
                    }
                }
    	        
    			// Also reached when the cache is available but has no entry for this template,
    			// locale and fallback flag.
    			if (m_dataModel == null) {
    				// get content and build a datamodel
    				m_dataModel = new DataModelImpl(SchemaUtility.getSchema(getContent()));
                    if (logger.isDebugEnabled()) logger.debug("DocbaseSchema[" + templateId + 
				                "] getDataModel() not from XFormsTemplateCache.");
    			}
		        // The elapsed time covers only the call that built the model; later calls return
		        // the kept model without logging.
		        if (logger.isDebugEnabled()) logger.debug("DocbaseSchema[" + templateId + 
		                "] getDataModel() uses " + 
		                (System.currentTimeMillis()-startTime) + "ms.");
    		}
    	
            return m_dataModel;
		} catch (Exception ex) {
			throw new XFormsProcessorException(ex);
		}
    }
    
    /**
     * A cache hit returns the cached schema stream and also stores the cached data model,
     * replacing any model already held. Otherwise the object named by the schema id is read; if it
     * cannot be fetched, a warning is logged and null is returned. The session is released in
     * finally on every path that acquired one.
     */
    public InputStream getContent() throws XFormsProcessorException
    {
        ByteArrayInputStream inputStream = null;
        IDfSession session = null;
        
        IDfId templateId = m_context.getTemplateId();
        String sDocbaseName = m_context.getDocbaseName();
        IDfSessionManager sessionMgr = m_context.getSessionManager();
        
        try 
        {   
            if (XFormsCacheManager.getInstance().isFormsTemplateCacheAvailable())
            {
                IXFormsTemplateCacheValue cacheValue = getPackageCacheValue(templateId.getId(), sDocbaseName, 
                               sessionMgr, m_context.getLocale(), m_context.isFallbackToEnglishLocale());
                
                if (cacheValue != null)
                {
                    m_dataModel = cacheValue.getDataModel();
                    return cacheValue.getSchemaAsInputStream(); 
                }
            }
            
            session = sessionMgr.getSession(sDocbaseName);
            
            // first get datamodel content
            IDfSysObject schemaObject = null;
            try {
                // The schema object comes from the schema id, while the cache lookup above uses
                // the template id.
                schemaObject = (IDfSysObject)session.getObject(new DfId(m_schemaId));
            } catch (DfException ge) {
                logger.warn("supplied schema does not exsist: " + m_schemaId);
            }
            if (schemaObject != null)
                inputStream = schemaObject.getContent();
            
        } catch (Exception ex) {
            throw new XFormsProcessorException(ex);
        } finally {
            if (session != null) 
                sessionMgr.release(session);	    	         
        }
        return inputStream;
    }
	    
    /**
     * When validation is off, each call returns a new empty set, so callers may modify it.
     */
    public Set<ValidatorError> validate(Document document) throws XFormsProcessorException
    {
        if (m_validating)
            return new SchemaValidator(this).validate(document);
        
        // return an empty set if we don't need validation
        return new HashSet<ValidatorError>();
    }
	    
    /**
     * Built from getSchema on the first call; later calls return the same map.
     */
    public synchronized Map<String, Annotated> getXPaths() throws XFormsProcessorException
    {
        if (m_xpaths == null)
            m_xpaths = SchemaUtility.getXPaths(getSchema());
        
        return m_xpaths;
    }
	    
    public AbstractFactory getElementFactory() throws XFormsProcessorException
    {
        return new SchemaElementFactory(getSchema());
    }

    /**
     * Example: a path whose normalized form maps to an element declared nillable gives true. A
     * path that is missing, that maps to a non-element declaration such as an attribute, or whose
     * lookup throws gives false.
     */
    public synchronized boolean isNillable(String xpath)
    {
        boolean isNillable = false;

        ElementDecl aElementDecl = null;
        String trimmedxpath = XPathUtility.normalizePath(xpath);

        try {
            Annotated aAnnotated = getXPaths().get(trimmedxpath);
            if (aAnnotated instanceof ElementDecl)
                aElementDecl = (ElementDecl) getXPaths().get(trimmedxpath);

            if (aElementDecl != null)
                isNillable = aElementDecl.isNillable();
        } catch (XFormsProcessorException ge) {
            // do nothing
        }

        return isNillable;
    }

    /**
     * Returns an element's declared minOccurs, or 0 when the normalized path is missing or maps to
     * something other than an element. Unlike isNillable, lookup errors propagate, wrapped a
     * second time.
     */
    public synchronized int getMinOccur(String xpath) throws XFormsProcessorException
    {
        int minOccur = 0;

        ElementDecl aElementDecl = null;
        String trimmedxpath = XPathUtility.normalizePath(xpath);

        try {
            Annotated aAnnotated = getXPaths().get(trimmedxpath);
            if (aAnnotated instanceof ElementDecl)
                aElementDecl = (ElementDecl) getXPaths().get(trimmedxpath);

            if (aElementDecl != null)
                minOccur = aElementDecl.getMinOccurs();
        } catch (XFormsProcessorException ge) {
            throw new XFormsProcessorException(ge);
        }

        return minOccur;
    }
	
	/**
	 * Check if the schema should be validated or not
	 */
	private boolean isValidating() throws XFormsProcessorException
	{
		// A cache entry answers directly. Otherwise the template object is loaded, and it must be
		// an IDctmForm or the cast throws a ClassCastException, which is not wrapped.
		IDfSession session = null;
		
		IDfId templateId = m_context.getTemplateId();
        String sDocbaseName = m_context.getDocbaseName();
        IDfSessionManager sessionMgr = m_context.getSessionManager();
        
		try
		{
		    if (XFormsCacheManager.getInstance().isFormsTemplateCacheAvailable())
            {
		        IXFormsTemplateCacheValue cacheValue = getPackageCacheValue(m_context.getTemplateId().getId(), 
		                           m_context.getDocbaseName(), m_context.getSessionManager(), 
		                           m_context.getLocale(), m_context.isFallbackToEnglishLocale());
		            
                if (cacheValue != null)
                {
                    return cacheValue.isSchemaValidationRequired();
                }
            }
		    
			session = sessionMgr.getSession(sDocbaseName);
			
			IDctmForm dctmForm = (IDctmForm)session.getObject(templateId);

			return dctmForm.isSchemaValidationRequired();			
		}
		catch (DfException ex)
		{
			throw new XFormsProcessorException(ex);
		}
		finally
		{
            if (session != null)
                sessionMgr.release(session);
		}
	}
	
    /**
     * A new key and handler are made on every call. Because the key combines template id, locale
     * and fallback flag, the same template in another locale is a separate entry. A null result
     * means no cache value, and each caller checks for it.
     */
    private IXFormsTemplateCacheValue getPackageCacheValue(String templateId, String docbaseName, 
                                       IDfSessionManager sessionMgr, Locale locale, boolean isFallbackToEnglishLocale) throws XFormsProcessorException
    {
        XFormsCacheKey cacheKey = new XFormsCacheKey(templateId, locale, isFallbackToEnglishLocale);
        XFormsTemplateCacheHandler cacheHandler = new XFormsTemplateCacheHandler(cacheKey, sessionMgr, docbaseName);
        
        return (IXFormsTemplateCacheValue)cacheHandler.getXFormsCacheValue();
    }
    
    /**
     * Only the context reference changes; the kept data model, XPath map and validating flag stay
     * as they were.
     */
    public void setContext(DocbaseXFormsContext context) {
		m_context = context;
	}
}
