/*
 * Holds what the XForms engine needs to work on one form instance in a repository: session
 * manager, docbase name, instance and template ids, locale and flags. It also holds the XForms
 * document and the submission and retrieval handlers built in init. A handler may be named by
 * class and is then created by reflection with this context as the only constructor argument;
 * otherwise the repository-backed handlers are used. Services are created on demand from the
 * session manager, and the template name is looked up once and kept.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.xforms.IFormService;
import com.seldevia.services.xforms.IWebFormTemplateService;
import com.seldevia.tools.context.ExternalContext;
import com.seldevia.xforms.engine.RetrievalHandler;
import com.seldevia.xforms.engine.SubmissionHandler;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.XFormsDocument;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.util.XFormsUtility;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Docbase implementation of a XFormsContext instance.
 *
 */
public class DocbaseXFormsContext implements XFormsContext
{
    /**
     * A submission action must start with this prefix; DocbaseSubmissionHandler takes the text
     * after it as the instance id.
     */
    static final String DOCBASE_PREFIX = "docbase:";
    
	// Fields
    protected IDfSessionManager sessionManager = null;
    protected String docbaseName = null;
    protected IDfId instanceId = null;
    protected XFormsDocument instanceXformsDoc = null;
    protected IDfId templateId = null;
    protected AdaptorContext adaptorContext = null;

    protected boolean readOnly = false;
    /**
     * After this class's init it holds either the named handler class or DocbaseSubmissionHandler.
     */
    protected SubmissionHandler submissionHandler = null;
    protected RetrievalHandler  retrievalHandler  = null;
    
    protected boolean isNew = false;
    /**
     * Used only until init runs; init overwrites it with the argument, even when that argument is
     * null.
     */
    protected Locale locale = new Locale("en");
    protected boolean isFallbackToEnglishLocale;
    
    protected ExternalContext externalContext = null;
    
    /**
     * Stays false unless setHasAdaptorExecutionOnXFormsReady changes it.
     */
    private boolean m_hasAdaptorExecutionOnXFormsReady = false;

    // Logger
    private Logger logger = Logger.getLogger(DocbaseXFormsContext.class);

    // Constructors
    protected DocbaseXFormsContext()
    {
    }

    /**
     * Delegates all work to init, which a subclass may override; such an override runs before the
     * subclass's own field initializers.
     */
    public DocbaseXFormsContext(IDfId instanceId, IDfId templateId,
	        IDfSessionManager sessionManager, String docbaseName,
	        AdaptorContext adaptorContext,
	        boolean readOnly, boolean bNew, Locale locale, boolean isFallbackToEnglishLocale,
	        String submissionHandlerClassName, String retrievalHandlerClassName)
	{
		init(instanceId, templateId, sessionManager, docbaseName,
		        adaptorContext, readOnly, bNew, locale, isFallbackToEnglishLocale,
		        submissionHandlerClassName, retrievalHandlerClassName);
	}
    
    /**
     * Initializer method.
     *
     */
    protected void init(IDfId instanceId, IDfId templateId,
    	IDfSessionManager sessionManager, String docbaseName, 
    	AdaptorContext adaptorContext, boolean readOnly, boolean bNew, Locale locale, boolean isFallbackToEnglishLocale,
    	String submissionHandlerClassName, String retrievalHandlerClassName)
    {
        // instanceId, sessionManager and docbaseName are required; templateId, adaptorContext,
        // locale and the class names may be null.
        if (instanceId == null)
        {
            throw new NullPointerException("instanceId");
        }

        if (sessionManager == null)
        {
            throw new NullPointerException("sessionManager");
        }

        if (docbaseName == null)
        {
            throw new NullPointerException("docbaseName");
        }

        // Set individual fields.
        this.instanceId = instanceId;
        this.templateId = templateId;
        this.adaptorContext = adaptorContext;
        this.sessionManager = sessionManager;
        this.docbaseName = docbaseName;
        this.readOnly = readOnly;
        
        // Create the instance XForms document.
        this.instanceXformsDoc = new DocbaseXFormsDocument(this);

        // Create handlers.
        // - submission handler
        if (submissionHandlerClassName != null)
        {
            try
            {
                // A custom handler class needs a public constructor taking exactly
                // DocbaseXFormsContext. Any failure to load, find or call it is logged, and the
                // default handler below takes its place.
                Class[] args = { DocbaseXFormsContext.class };

                this.submissionHandler = (SubmissionHandler)Class.forName(submissionHandlerClassName)
                                                                 .getConstructor(args)
                                                                 .newInstance(new Object[] { this });
            }
            catch (Exception ex)
            {
            	logger.error("Unable to instantiate submission handler, ", ex);
            }
        }

        // Also reached when no class name was given.
        if (this.submissionHandler == null)
        {
            this.submissionHandler = new DocbaseSubmissionHandler(this);
        }

        // - retrieval handler
        if (retrievalHandlerClassName != null)
        {
            try
            {
                Class[] args = { DocbaseXFormsContext.class };

                this.retrievalHandler = (RetrievalHandler)Class.forName(retrievalHandlerClassName)
                                                               .getConstructor(args)
                                                               .newInstance(new Object[] { this });
            }
            catch (Exception ex)
            {
            	logger.error("Unable to instantiate retrieval handler, ", ex);
            }
        }

        if (this.retrievalHandler == null)
        {
            this.retrievalHandler = new DocbaseRetrievalHandler(this);
        }
        
        // isNew, locale and the fallback flag are set only after the handlers are built, so
        // handler constructors that read them see false, the English default and false.
        this.isNew = bNew;
        this.locale = locale;
        this.isFallbackToEnglishLocale = isFallbackToEnglishLocale;

    }

    /**
     * Returns the instance XForms document.
     *
     */
    public XFormsDocument getXFormsDocument()
    {
        return this.instanceXformsDoc;
    }

    /**
     * Indicates if the instance document is readonly or not.
     *
     */
    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    /**
     * Return the submission handler to use.
     *
     */
    public SubmissionHandler getSubmissionHandler()
    {
        return this.submissionHandler;
    }

    /**
     * Return the retrieval handler to use.
     *
     */
    public RetrievalHandler getRetrievalHandler()
    {
        return this.retrievalHandler;
    }

    /**
     * Returns the adaptor context.
     *
     */
    public AdaptorContext getAdaptorContext()
    {
        return this.adaptorContext;
    }
    
    public void setExternalContext(ExternalContext externalContext)
    {
        this.externalContext = externalContext;
    }
    
    public ExternalContext getExternalContext()
    {
        return this.externalContext;
    }

    // Utility methods

    /**
     * Returns the docbase object id.
     *
     */
    public IDfId getInstanceId()
    {
        return this.instanceId;
    }
    
    /**
     * Returns the docbase object id of the form template.
     *
     */
    public IDfId getTemplateId()
    {
        return this.templateId;
    }

    /**
     * Returns the session manager.
     *
     */
    public IDfSessionManager getSessionManager()
    {
        return this.sessionManager;
    }

    /**
     * Returns the docbase name.
     *
     */
    public String getDocbaseName()
    {
        return this.docbaseName;
    }
    
    /**
     * Returns the form service object.
     *
     */
    public IFormService getFormService() throws DfException
    {
        // A session is taken and released around the service creation; the service is created from
        // the session manager, and the session is not passed to it.
        IDfSession session = null;

        try
        {
            session = this.sessionManager.getSession(this.docbaseName);
            return (IFormService)DfClient.getLocalClient().newService(IFormService.class.getName(), this.sessionManager);
        }
		finally
        {
            if (session != null) this.sessionManager.release(session);
        }
    }
    
    /**
     * Returns the web form template service object.
     *
     */
    public IWebFormTemplateService getWebFormTemplateService() throws DfException
    {
        // Follows the same pattern as getFormService, for the web form template service.
        IDfSession session = null;

        try
        {
            session = this.sessionManager.getSession(this.docbaseName);
            return (IWebFormTemplateService)DfClient.getLocalClient().newService(IWebFormTemplateService.class.getName(), this.sessionManager);
        }
		finally
        {
            if (session != null) this.sessionManager.release(session);
        }
    }

    /**
     * Returns true if the instance is new, false otherwise.
     *
     */
	public boolean isNew() 
	{
		return this.isNew;
	}
	
    /**
     * Returns the Locale.
     *
     */
    public Locale getLocale()
    {
        return this.locale;
    }

    /**
     * Returns true if XForms in run time mode, false otherwise.
     *
     */
	public boolean isRuntimeMode()
	{
		// always runtime mode
		return true;
	}
	
    /**
     * Returns true if fallback to English if locale value not found, false otherwise
     *
     */
	public boolean isFallbackToEnglishLocale()
	{
		return this.isFallbackToEnglishLocale;
	}
	
    /**
     * Holds the result for getTemplateName; null means the name has not yet been found.
     */
    private String templateName = null;

    /**
     * Returns the template name.
     *
     */
	public String getTemplateName()
	{
		// Looked up through XFormsUtility. A DfException is logged and leaves the name null, so
		// the next call tries again.
		if (this.templateName == null)
		{
			// get the template name
			try {
				 this.templateName = XFormsUtility.getTemplateName(this);
			} catch (DfException ge) {
				logger.error(ge.getMessage(), ge);
			}
		}
		return this.templateName ;
	}
	
    /**
     * Returns the instance id.
     *
     */
	public String getInstanceIdAsString()
	{
		// Both init methods reject a null instanceId, so this check covers a context built without
		// init.
		if (instanceId == null)
        {
            return null;
        }

        return this.instanceId.getId();
	}
	
	/**
	 * Check if on XForms ready adaptor execution is needed
	 */
    public boolean hasAdaptorExecutionOnXFormsReady()
    {
        return m_hasAdaptorExecutionOnXFormsReady;
    }
    
    /**
     * Set whether to execute adaptor on XForms ready or not
     */
	public void setHasAdaptorExecutionOnXFormsReady(boolean isAdaptorExecutionRequired)
	{
	    m_hasAdaptorExecutionOnXFormsReady = isAdaptorExecutionRequired;
	}
}
