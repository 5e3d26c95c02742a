package com.seldevia.xforms.engine;

import com.seldevia.tools.context.ExternalContext;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;

import java.util.Locale;

/**
 * Supplies information about the context of an XForms document
 * to an <code>XFormsProcessor</code>.
 */
public interface XFormsContext {

	/**
	 * Get the XForms document Object
	 *
	 * @return	XFormsDocument	XForms document Object
	 */
	public XFormsDocument getXFormsDocument();

	/**
	 * Get adaptor context Object
	 *
	 * @return AdaptorContext  	Adaptor object
	 */
	public AdaptorContext getAdaptorContext();
	
	/**
	 * Returns true if the form can be viewed as readOnly
	 *
	 * @return boolean Read-only flag
	 */
	public boolean isReadOnly();

	/**
	 * Get submission handler
	 *
	 * @return SubmissionHandler Method for submitting XForms data
	 */
	public SubmissionHandler getSubmissionHandler();
	
	/**
	 * Get retrieval handler
	 *
	 * @return RetrievalHandler Method for retrieving XForms data
	 */
	public RetrievalHandler getRetrievalHandler();
	
	/**
	 * Set external context
	 *
	 * @param externalContext External context
	 */
	public void setExternalContext(ExternalContext externalContext);
	
	/**
	 * Get external context
	 *
	 * @return ExternalContext
	 */
	public ExternalContext getExternalContext();
	
	/**
	 * Returns whether this is a new session, or resumed session.
	 *
	 * @return boolean new session flag
	 */
	public boolean isNew();

	/**
	 * Get locale
	 *
	 * @return Locale	Locale object 
	 */
	public Locale getLocale();

	/**
	 * Returns whether the form runs in runtime mode.
	 *
	 * @return boolean true if runtime mode; false otherwise
	 */
	public boolean isRuntimeMode();
	
}
