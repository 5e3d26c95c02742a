package com.seldevia.xforms.engine;

import com.seldevia.tools.context.ExternalContext;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;

import java.util.Locale;

/**
 * Default implementation of the <code>XFormsContext</code> interface.
 */
public class DefaultXFormsContext implements XFormsContext {
    private XFormsDocument instanceXformsDoc = null;
	private AdaptorContext adaptorContext = null;
	private SubmissionHandler submissionHandler = null;
	private RetrievalHandler retrievalHandler = null;
	private boolean readOnly = false;
	private boolean isNew = false;
	/**
	 * init overwrites this default with the constructor's locale, even when that argument is null.
	 */
	private Locale locale = new Locale("en");
	private ExternalContext externalContext = null;

	/**
	 * Only the document and the submission handler are required. The adaptor context and locale
	 * may be null, and the retrieval and external contexts stay null until their setters run.
	 */
	public DefaultXFormsContext(XFormsDocument instanceXFormsDoc,
								AdaptorContext adaptorContext,
								SubmissionHandler submissionHandler,
								boolean readOnly,
								boolean isNew,
								Locale locale) {
		init(instanceXFormsDoc, adaptorContext, submissionHandler, readOnly, isNew, locale);
	}
	
	
	/**
	 * Set context attributes
	 *
	 * @param	instanceXformsDoc	XForms document instance
	 * @param	adaptorContext		Adaptor context object
     * @param	submissionHandler	Document submission handler 
     * @param	readOnly	Read-only flag
     * @param	isNew	Used to determine whether this is a new 
     * 					session, or a resumed session.
     * @param	locale	Locale object. Used for locale-dependent
     * 					behavior.
	 * @exception	NullPointerException 
	 */
	private void init(XFormsDocument instanceXformsDoc,
						AdaptorContext adaptorContext,
						SubmissionHandler submissionHandler,
						boolean readOnly,
						boolean isNew,
						Locale locale) {
		// A missing document or submission handler fails construction with a NullPointerException
		// that names the argument.
		if (instanceXformsDoc == null) {
			throw new NullPointerException("instanceXformsDoc");
		}
		if (submissionHandler == null) {
			throw new NullPointerException("submissionHandler");
		}
		this.instanceXformsDoc = instanceXformsDoc;
		this.adaptorContext = adaptorContext;
		this.submissionHandler = submissionHandler;
		this.readOnly = readOnly;
		this.isNew = isNew;
		this.locale = locale;
	}
	

	/**
	 * Get the XForms document Object
	 *
	 * @return XFormsDocument	XForms document Object
	 */
	public XFormsDocument getXFormsDocument() {
		return instanceXformsDoc;
	}
	
	
	/**
	 * Get adaptor Object
	 *
	 * @return AdaptorContext  	Adaptor object
	 */
	public AdaptorContext getAdaptorContext() {
		return adaptorContext;
	}	
	
	
	/**
	 * Get submission handler
	 *
	 * @return SubmissionHandler Method for submitting XForms data
	 */
	public SubmissionHandler getSubmissionHandler() {
		return submissionHandler;
	}


	/**
	 * Set retrieval handler
	 *
	 */
	public void setRetrivalHandler(RetrievalHandler retrievalHandler) {
		// Accepts null, after which getRetrievalHandler returns null.
		this.retrievalHandler = retrievalHandler;
	}
	

	/**
	 * Get retrieval handler
	 *
	 * @return RetrievalHandler Method for retrieving XForms data
	 */
	public RetrievalHandler getRetrievalHandler() {
		return retrievalHandler;
	}
	

	/**
	 * Set external context
	 *
	 */
	public void setExternalContext(ExternalContext externalContext) {
		this.externalContext = externalContext;
	}


	/**
	 * Get external context
	 *
	 * @return ExternalContext
	 */
	public ExternalContext getExternalContext() {
		return externalContext;
	}


	/**
	 * Returns whether this is a read-only form.
	 *
	 * @return  boolean			Read-only flag
	 */
	public boolean isReadOnly() {
		// Fixed at construction. AbstractXFormsProcessor reads it to refuse listener changes and
		// process(XFormsRequest) on read-only forms.
		return readOnly;
	}
	
	
	/**
	 * Returns whether this is a new session, or resumed session.
	 *
	 * @return boolean new session flag
	 */
	public boolean isNew() {
		return isNew;
	}	


	/**
	 * Get locale
	 *
	 * @return Locale	Locale object 
	 */
	public Locale getLocale() {
		return this.locale;
	}	


	/**
	 * Returns whether the form runs in runtime mode.
	 *
	 * @return boolean true if runtime mode; false otherwise
	 */
	public boolean isRuntimeMode() {
		// This implementation never reports runtime mode.
		return false; // default false
	}

}
