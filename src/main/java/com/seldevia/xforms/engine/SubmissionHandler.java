package com.seldevia.xforms.engine;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Implementations of this interface
 * are responsible for handling the submission
 * of XForms document instances.
 */
public interface SubmissionHandler {

	/**
	 * Handles a submission.
	 * @param submission
	 * @param inputStream
	 * @throws XFormsProcessorException
	 */
	void submit(Element submission, InputStream inputStream) throws XFormsProcessorException;
}
