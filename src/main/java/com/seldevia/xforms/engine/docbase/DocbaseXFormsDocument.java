/*
 * Builds and keeps, once per object, the XForms template Document for one form instance held in
 * the repository, along with the schema, layout widget map, dynamic model id map, dependency
 * graph, xpath-to-bind map and version stamps that go with it. getContent and getLayoutWidgetMap
 * ask the template cache first when the cache manager reports it available, and fall back to the
 * form or template services otherwise. getSchema reads the schema id from whichever template
 * document it can reach. Each loader stores its result in a field, so later calls return it
 * without loading again. The loaders are synchronized on this object, and getContent calls
 * getSchema while getSchema may call getContent; Java monitors are reentrant, so this nesting does
 * not block.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xforms.KeyValuePair;
import com.seldevia.xforms.engine.XFormsDocument;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.cache.IXFormsTemplateCacheValue;
import com.seldevia.xforms.engine.cache.LayoutWidgetMap;
import com.seldevia.xforms.engine.cache.XFormsCacheKey;
import com.seldevia.xforms.engine.cache.XFormsCacheManager;
import com.seldevia.xforms.engine.cache.XFormsTemplateCacheHandler;
import com.seldevia.xforms.engine.chiba.XFormsDependencyGraph;
import com.seldevia.xforms.engine.schema.Schema;
import com.seldevia.xforms.engine.util.XFormsContextUtility;
import com.seldevia.xforms.web.layout.LayoutDocumentLoader;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

class DocbaseXFormsDocument implements XFormsDocument {

	private DocbaseXFormsContext m_context = null;
    private Document m_content = null;
	private Schema m_schema = null;
	private Document m_layoutDoc = null;
	
	/**
	 * Starts as an empty Hashtable that constructDynamicModels fills on a service load; a cache
	 * hit in getContent replaces it with the cached map.
	 */
	private Map<String, String> m_dataDynamicModelIdMap;
	/**
	 * Null until a cache hit in getContent or setXFormsDependencyGraph supplies it; a service load
	 * leaves it unchanged.
	 */
	private XFormsDependencyGraph m_dependencyGraph;
	/**
	 * Empty until a cache hit in getContent or setXPathToBindIdMap replaces it.
	 */
	private Map<String, List<String>> m_xpathToBindIdMap;
	private String m_languageCode;
	/**
	 * -1 until a cache hit in getContent supplies resource info with a stamp, or the setter
	 * changes it.
	 */
	private int m_resourceVersionStamp;
	
	/**
	 * -1 until a cache hit in getContent copies the cached schema stamp.
	 */
	private int m_schemaVersionStamp;
	/**
	 * Null until getLayoutWidgetMap builds it; stays null when neither the cache nor the template
	 * service yields a layout.
	 */
	private LayoutWidgetMap m_layoutWidgetMap;
	
	private Logger logger = Logger.getLogger(DocbaseXFormsDocument.class);
	
	DocbaseXFormsDocument(DocbaseXFormsContext context)
	{
		// Every loader reads the template id, docbase, session manager and locale through the
		// context, so a null context is rejected here and not on first use.
		if(context == null)
			throw new NullPointerException("context");
		
		m_context = context;
		m_content = null;
		m_dataDynamicModelIdMap = new Hashtable<String,String>();
		m_schema = null;
		m_layoutDoc = null;
		m_dependencyGraph = null;
		m_xpathToBindIdMap = new Hashtable<String, List<String>>();
		m_languageCode = null;
		m_resourceVersionStamp = -1;
		m_schemaVersionStamp = -1;
	}
	
	public Map<String, String> getDataDynamicModelIdMap() {
		return m_dataDynamicModelIdMap;
	}
	
	public String getInstanceId() {
		return m_context.getInstanceId().getId();
	}

    public synchronized Document getContent() throws XFormsProcessorException
    {
    	try
    	{
    		long beginTime = System.currentTimeMillis();
    		
    		// Loads only on the first call; after that the same Document instance is returned.
    		if(m_content == null)
    		{
    			IDfId templateId = m_context.getTemplateId();
    			String  docbaseName = m_context.getDocbaseName();
    			IDfSessionManager sessionManager = m_context.getSessionManager();
    			Locale  locale = m_context.getLocale();
    			boolean isFallbackToEnglish = m_context.isFallbackToEnglishLocale();
    			
    			if(XFormsCacheManager.getInstance().isFormsTemplateCacheAvailable())
    			{
    				if(logger.isDebugEnabled())
        				logger.debug("DocbaseXFormsDocument[" + templateId + "]" + " getContent() from XFormsTemplateCache.");
    				
    				// The cache key is the template id, locale and English fallback flag, so each
    				// locale variant has its own entry; a null value counts as a miss and leads to
    				// the service path below.
    				IXFormsTemplateCacheValue cacheValue = getPackageCacheValue(templateId.getId(),  docbaseName, sessionManager, locale, isFallbackToEnglish);    				    				    				
    				if(cacheValue != null)
    				{
    					m_content = cacheValue.getTemplateDoc(locale, isFallbackToEnglish);
    					m_dataDynamicModelIdMap = cacheValue.getDynamicModelIdMap();
    					XFormsContextUtility.updateContextAwareContents(m_content, m_context);
    			    	m_dataDynamicModelIdMap = cacheValue.getDynamicModelIdMap();
    			    	m_dependencyGraph = cacheValue.getDependencyGraph();
    			    	m_xpathToBindIdMap = cacheValue.getXPathToBindIdMap();    			    				    	
    			    	KeyValuePair pairInfo = cacheValue.getTemplateResourceInfo(locale, isFallbackToEnglish);
    			    	if(pairInfo != null)
    			    	{
    			    		m_languageCode = pairInfo.getKey();
    			    		// A stamp string such as "3" becomes 3 and a null value gives -1; a
    			    		// non-numeric value throws NumberFormatException, which the outer
    			    		// catch wraps.
    			    		m_resourceVersionStamp = (pairInfo.getValue() != null) ? Integer.parseInt(pairInfo.getValue()) : -1;
    			    	}
    			    	m_schemaVersionStamp = cacheValue.getSchemaIVStamp();
    				}				
    			}
    					    	    		
    			// Reached on a cache miss, when the cache is unavailable, or when the cache value
    			// gave no template document.
    			if(m_content == null)
		    	{
    				if(logger.isDebugEnabled())
        				logger.debug("DocbaseXFormsDocument[" + templateId + "]" + " getContent() from IFormService.");
    				
    				// The service builds the content from the retrieval handler's instance and the
    				// template for this locale; DOMUtility loads it into a Document, and the
    				// context then refreshes its instance and submission parts.
    				m_content = DOMUtility.loadDocument(m_context.getFormService().getFormContentPerInstance(
    						m_context.getRetrievalHandler().getInstance(), templateId, m_context.getExternalContext(),
    						locale, isFallbackToEnglish, docbaseName));
    				XFormsContextUtility.refreshContextInstance(m_content, m_context);
    				XFormsContextUtility.refreshSubmission(m_content, m_context);
			    	
			    	try
			    	{
						// Removes any error recorded earlier for this template, so a successful
						// build leaves no earlier error behind.
						XFormsCacheManager.getInstance().clearErrors(docbaseName, templateId.toString());
			    		// m_content is already set at this point, so getSchema() reads the schema
			    		// ids from the document just loaded instead of loading it again. A template
			    		// without a docbase schema has no dynamic models.
			    		if (getSchema() != null)
			    			XFormsContextUtility.constructDynamicModels(m_context.getAdaptorContext(),
			    					getSchema().getDataModel(), m_content, m_dataDynamicModelIdMap);			    		
			    	}
			    	catch(XFormsProcessorException e)
			    	{
			    		// On failure the earlier error is cleared and replaced by one carrying the
			    		// template's object name and id; nothing is rethrown, so getContent still
			    		// returns the loaded content with whatever dynamic models were built.
			    		XFormsCacheManager.getInstance().clearErrors(docbaseName, templateId.toString());
			    		IDfSession session = sessionManager.getSession(docbaseName);
			    		// If no session is obtained, no error is recorded.
			    		if(session != null)
			    		{
			    			try
			    			{
			    				StringBuilder buffer = new StringBuilder(); 
			    				buffer.append("Error occurs during the construction of the dynamic model for ");				
			    				buffer.append(((IDfSysObject)session.getObject(templateId)).getObjectName());
			    				buffer.append("[").append(m_context.getTemplateId()).append("]");	        			
			    				XFormsCacheManager.getInstance().setError(docbaseName, templateId.toString(), new Exception(buffer.toString(), e));
			    			}
			    			finally
			    			{
			    				// Releasing in finally returns the session even when reading the
			    				// object name fails.
			    				sessionManager.release(session);
			    			}
			    		}			    		
			    	}						
		    	}
    			
    			if(logger.isDebugEnabled())
    			{
	    			long endtime = System.currentTimeMillis();
					logger.debug("DocbaseXFormsDocument[" + templateId + "]" + " getContent() uses " + (endtime-beginTime) + " ms.");
    			}					
    		}
    		   		
    		return m_content;
    	}
    	catch(Exception e)
    	{
    		// Any exception on the way, including an XFormsProcessorException from the cache
    		// lookup, is wrapped once more here.
    		throw new XFormsProcessorException(e);
    	}
    }
    
    /**
     * Builds a new cache handler on each call from the template id, locale and fallback flag; the
     * cast expects the handler's value to be a template cache value.
     */
    private IXFormsTemplateCacheValue getPackageCacheValue(String templateId, String docbaseName, IDfSessionManager sessionManager, Locale locale, boolean isFallbackToEnglish) throws XFormsProcessorException
    {
    	XFormsCacheKey cacheKey = new XFormsCacheKey(templateId, locale, isFallbackToEnglish);
    	XFormsTemplateCacheHandler cacheHandler = new XFormsTemplateCacheHandler(cacheKey, sessionManager, docbaseName);
    	return (IXFormsTemplateCacheValue)cacheHandler.getXFormsCacheValue();
    }
    
    /**
     * Reads m_content when it is loaded, otherwise the cached template document, and only as a
     * last resort calls getContent; the cached document is read but not stored in m_content. The
     * schema is kept only when a docbase-prefixed id is found; otherwise null is returned and the
     * next call scans again.
     */
    public synchronized Schema getSchema() throws XFormsProcessorException
    {
    	if(m_schema == null)
    	{
    		long beginTime = System.currentTimeMillis();
    		Document content = m_content;
    		if(content == null)
    		{
    			if(XFormsCacheManager.getInstance().isFormsTemplateCacheAvailable())
    			{    		
    				if(logger.isDebugEnabled())
	    				logger.debug("DocbaseXFormsDocument[" + m_context.getTemplateId() + "]" + " getSchema() from XFormsTemplateCache.");
    				
    				IXFormsTemplateCacheValue packageCacheValue = getPackageCacheValue(m_context.getTemplateId().getId(), m_context.getDocbaseName(), m_context.getSessionManager(), m_context.getLocale(), m_context.isFallbackToEnglishLocale());    				    				
    				if(packageCacheValue != null)
    				{
    					content = packageCacheValue.getTemplateDoc(m_context.getLocale(), m_context.isFallbackToEnglishLocale());
    				}
    			}    			
    		
	    		if(content == null)
	    		{
	    			if(logger.isDebugEnabled())
	    				logger.debug("DocbaseXFormsDocument[" + m_context.getTemplateId() + "]" + " getSchema() from IWebFormTemplateService.");
	    			
	    			// getContent sets m_content before it calls getSchema, so that nested call
	    			// reads the document just loaded and does not come back here.
	    			content = getContent();
	    		}
    		}
    		
    		// resolve the schema from the first docbase schemaId attribute of the xforms models
    		Iterator modelIter = XMLUtility.getAttributes(content, "http://www.w3.org/2002/xforms", "model", "http://www.seldevia.com/schemas/xforms", "schemaId").iterator();
    		// Stops at the first id with the docbase prefix: "docbase:abc" yields a DocbaseSchema
    		// for "abc", while ids without the prefix are skipped.
    		while(m_schema == null && modelIter.hasNext())
    		{
    			String aSchemaId = (String)modelIter.next();
    			
    			if(aSchemaId.startsWith(DocumentXFormsContext.DOCBASE_PREFIX))    	
    			{    				
    				aSchemaId = aSchemaId.substring(DocumentXFormsContext.DOCBASE_PREFIX.length());
    				m_schema = new DocbaseSchema(m_context, aSchemaId);    				
    			}
    		}
    		
    		if(logger.isDebugEnabled())
	    	{
    			long endtime = System.currentTimeMillis();
				logger.debug("DocbaseXFormsDocument[" + m_context.getTemplateId() + "]" + " getSchema() uses " + (endtime-beginTime) + " ms.");
	    	}	
    	}
		return m_schema;
    }
    
    public synchronized LayoutWidgetMap getLayoutWidgetMap() throws XFormsProcessorException
    {
    	try
    	{
    		long beginTime = System.currentTimeMillis();
    		
    		// Only a non-null map is kept, so for a template without layout content each call
    		// repeats the cache and service lookups and returns null.
    		if(m_layoutWidgetMap == null)    	
	    	{
	    		IDfId templateId = m_context.getTemplateId();
	    		String  docbaseName = m_context.getDocbaseName();
	    		IDfSessionManager sessionManager = m_context.getSessionManager();
	    			    		
	    		if(XFormsCacheManager.getInstance().isFormsTemplateCacheAvailable())
	    		{    		
	    			if(logger.isDebugEnabled())
	    				logger.debug("DocbaseXFormsDocument[" + templateId + "]" + " getLayoutDocument() from XFormsTemplateCache.");
	    			
	    			IXFormsTemplateCacheValue cacheValue = getPackageCacheValue(templateId.getId(),  docbaseName, sessionManager, m_context.getLocale(), m_context.isFallbackToEnglishLocale());    				    				    				
	    			if(cacheValue != null)
	    				m_layoutWidgetMap = cacheValue.getLayoutWidgetMap();				
	    		}
	    		
	    		if(m_layoutWidgetMap == null)
	    		{
	    			if(logger.isDebugEnabled())
	    				logger.debug("DocbaseXFormsDocument[" + templateId + "]" + " getLayoutDocument() from IWebFormTemplateService.");
	    			
	    			ByteArrayInputStream inputStream =  m_context.getWebFormTemplateService().getLayoutContentFromTemplate(templateId, docbaseName);
	    			if(inputStream != null)
	    			{
		    			LayoutDocumentLoader loader = new LayoutDocumentLoader();
		    				    			
						Document layoutDoc = loader.openDocument(inputStream);
						// Only the widget map built from the opened layout document is stored; the
						// layout document itself is not.
						m_layoutWidgetMap = new LayoutWidgetMap(layoutDoc);
	    			}
	    		}
	    		
	    		if(logger.isDebugEnabled())
		    	{
	    			long endtime = System.currentTimeMillis();
					logger.debug("DocbaseXFormsDocument[" + templateId + "]" + " getLayoutDocument() uses " + (endtime-beginTime) + " ms.");
		    	}	    		
	    	}    	
    		
    		return m_layoutWidgetMap;
    	}
    	catch(Exception e)
    	{
    		throw new XFormsProcessorException(e);
    	}
    }

	public XFormsDependencyGraph getXFormsDependencyGraph() {
		return m_dependencyGraph;
	}
	
	/**
	 * A graph set here is replaced by the cached one if getContent later loads from the cache; the
	 * same holds for the xpath map, language code and stamps.
	 */
	public void setXFormsDependencyGraph(XFormsDependencyGraph  dependencyGraph) {
		m_dependencyGraph = dependencyGraph;
	}

	public void setXPathToBindIdMap(Map<String, List<String>> xpathToBindIdMap) {
		m_xpathToBindIdMap = xpathToBindIdMap;
	}

	public Map<String, List<String>> getXPathToBindIdMap() {
		return m_xpathToBindIdMap;
	}

	public int getResourceVersionStamp() {
		return m_resourceVersionStamp;
	}
	
	public void setResourceVersionStamp(int resourceVersionStamp) {
		m_resourceVersionStamp = resourceVersionStamp;
	}
	
	public String getLanguageCode() {
		return m_languageCode;
	}
	
	public void setLanguageCode(String languageCode) {
		m_languageCode = languageCode;
	}
	
	public int getSchemaVersionStamp() {
		return m_schemaVersionStamp;
	}
	
	public void setSchemaVersionStamp(int schemaVersionStamp) {
		m_schemaVersionStamp = schemaVersionStamp;
	}
}
