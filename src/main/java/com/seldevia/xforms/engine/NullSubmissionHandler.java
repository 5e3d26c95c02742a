package com.seldevia.xforms.engine;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * If you do not want to submit the document or perform any operations,
 * or you want to handle document submission by yourself, you can use this class.
 */
public class NullSubmissionHandler implements SubmissionHandler {
	/**
	 * The stream is neither read nor closed here; closing it stays with the caller.
	 */
	public void submit(Element submission, InputStream in) throws XFormsProcessorException {
		// no op
	}
}
