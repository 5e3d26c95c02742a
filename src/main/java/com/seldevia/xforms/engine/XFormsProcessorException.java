package com.seldevia.xforms.engine;

/**
 * An <code>XFormsProcessorException</code> can be thrown by
 * an <code>XFormsProcessor</code> when an error occurs during processing.
 */

public class XFormsProcessorException
	extends Exception {
	
	public XFormsProcessorException(String message) {
    	super(message);
    }

	/**
	 * Keeps the underlying failure, so getCause() and stack traces show it.
	 */
	public XFormsProcessorException(String msg, Throwable cause) {
    	super(msg, cause);
    }

	/**
	 * The message becomes the cause's toString(), or null when the cause is null.
	 */
	public XFormsProcessorException(Throwable cause) {
    	super(cause);
    }

}
