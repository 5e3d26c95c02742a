/*
 * Adaptor failure type; extending XFormsProcessorException lets existing handlers of that type
 * catch it, with message, cause, or both.
 */
package com.seldevia.xforms.engine.datasource;

import com.seldevia.xforms.engine.XFormsProcessorException;

public class DataSourceAdaptorException extends XFormsProcessorException {

	public DataSourceAdaptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataSourceAdaptorException(String message) {
		super(message);
	}

	public DataSourceAdaptorException(Throwable cause) {
		super(cause);
	}

}
