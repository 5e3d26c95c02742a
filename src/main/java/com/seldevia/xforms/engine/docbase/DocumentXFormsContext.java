/*
 * Holds the settings for one form instance backed by an in-memory instance Document and a
 * repository template. init checks and stores them, creates the DocbaseXFormsDocument bound to
 * this context, and builds the submission and retrieval handlers, from configured class names or
 * else from the defaults. Most of this state lives in fields of the parent context, which init
 * assigns.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.IDfId;
import com.seldevia.xforms.engine.RetrievalHandler;
import com.seldevia.xforms.engine.SubmissionHandler;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class DocumentXFormsContext extends DocbaseXFormsContext 
{
	/**
	 * Marks schemaId values that name a repository schema; DocbaseXFormsDocument.getSchema strips
	 * it before it creates a DocbaseSchema.
	 */
	static final String DOCBASE_PREFIX = "docbase:";
	
    private Document instance = null;

    private Logger logger = Logger.getLogger(DocumentXFormsContext.class);
    
    public DocumentXFormsContext(Document instance, IDfId templateId, IDfSessionManager sessionManager, String docbaseName, AdaptorContext adaptoContext, boolean isReadonly, boolean isNew, Locale locale, boolean fallBackToEnglishResource, String submissionHandlerClassName, String retrievalHandlerClassName) 
    {
        init(instance, templateId, sessionManager, docbaseName, adaptoContext, isReadonly, isNew, locale, fallBackToEnglishResource, submissionHandlerClassName, retrievalHandlerClassName);
    }
	
    protected void init(Document instance, IDfId templateId, IDfSessionManager sessionManager, String docbaseName, AdaptorContext adaptorContext, boolean isReadonly, boolean isNew, Locale locale, boolean fallBackToEnglishResource, String submissionHandlerClassName, String retrievalHandlerClassName)
    {
    	// Only instance, session manager and docbase name are checked; template id, adaptor
    	// context and locale are stored even when null.
    	if(instance == null)
    		throw new NullPointerException("instance");
    	
    	if(sessionManager == null)
    		throw new NullPointerException("sessionManager");
    	
    	if(docbaseName == null)
    		throw new NullPointerException("docbaseName");
    	 
    	 this.instance = instance;
    	 this.templateId = templateId;        	 
         this.adaptorContext = adaptorContext;
         this.sessionManager = sessionManager;
         this.docbaseName = docbaseName;   
         this.readOnly = isReadonly;
         
         // The document constructor only stores this context, so creating it before the remaining
         // fields are set reads none of them.
         instanceXformsDoc = new DocbaseXFormsDocument(this);
         
         if (submissionHandlerClassName != null) 
         {
             try 
             {
                 // getConstructor finds only a public constructor whose single parameter is
                 // exactly DocumentXFormsContext; a missing class, an unmatched constructor or a
                 // constructor that throws is logged, and the default below is used.
                 Class[] types = new Class[1];
                 types[0] = DocumentXFormsContext.class;
                 submissionHandler = (SubmissionHandler) Class.forName(submissionHandlerClassName)
                     .getConstructor(types).newInstance(this);
             }
             catch (Exception e) 
             {
            	 logger.error("Unable to instantiate submission handler, ", e);
             }
         }
         // A handler is set here in every case, whether no class name was given or reflection
         // failed.
         if (submissionHandler == null) 
         {
             submissionHandler = new DefaultSubmissionHandler(this);
         }
         if (retrievalHandlerClassName != null) 
         {
             try 
             {
                 Class[] types = new Class[1];
                 types[0] = DocumentXFormsContext.class;
                 retrievalHandler = (RetrievalHandler) Class.forName(retrievalHandlerClassName)
                     .getConstructor(types).newInstance(this);
             }
             catch (Exception e) 
             {
            	 logger.error("Unable to instantiate retrieval handler, ", e);
             }
         }
         if (retrievalHandler == null) 
         {
        	 retrievalHandler = new DefaultRetrievalHandler(this);
         }
         
         // These are assigned after the handlers are created, so a handler constructor that reads
         // isNew, the locale or the fallback flag through this context sees their earlier values.
         this.isNew = isNew;
         this.locale = locale;
         this.isFallbackToEnglishLocale = fallBackToEnglishResource;
         this.instance = instance;
    }
    
    public Document getInstance() 
    {
        return instance;
    }
}
