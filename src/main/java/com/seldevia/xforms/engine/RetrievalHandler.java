package com.seldevia.xforms.engine;

import org.w3c.dom.Document;

/**
 * Implementations of this interface
 * are responsible for handling the retrieval
 * of XForms document instances.
 */
public interface RetrievalHandler {

	/**
	 * Failures in obtaining the instance are reported as XFormsProcessorException.
	 */
	Document getInstance() throws XFormsProcessorException;

}
