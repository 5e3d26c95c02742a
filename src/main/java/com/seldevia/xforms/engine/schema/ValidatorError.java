package com.seldevia.xforms.engine.schema;

import org.xml.sax.SAXParseException;

/**
 * Contains a validation error.
 */
public class ValidatorError {
    /**
     * XPath of node instance associated with the validation error.
     */
    private String xpath = null;

    /**
     * Exception associated with the validator error.
     */
    private Exception exception = null;

    /**
     * ValidatorError Constructor
     * 
     * @param xpath
     * @param exception
     */
    ValidatorError(final String xpath, final Exception exception) {
        // Package-private, so only validators in this package create errors.
        this.xpath = xpath;
        this.exception = exception;
    }

    /**
     * Returns the xPath associated with this error.
     * 
     * @return the xPath associated with this error
     * @see #getException()
     */
    public String getXPath() {
        return this.xpath;
    }

    /**
     * Returns the Exception associated with this error.
     * 
     * @return the exception associated with this error
     * @see #getXPath()
     */
    public Exception getException() {
        return this.exception;
    }

    /**
     * Renders details of this error: the line number and message for parse
     * errors, otherwise the exception message.
     */
    public String toString() {
        StringBuffer message = new StringBuffer();
        // Parse errors report the line of the serialized, pretty-printed copy, not of the caller's
        // document.
        if (this.exception instanceof SAXParseException) {
            SAXParseException spe = (SAXParseException)this.exception;
            message.append("at line number, ");
            message.append(spe.getLineNumber());
            message.append(": ");
            message.append(spe.getMessage());
        } else
            message.append(this.exception.getMessage());

        return message.toString();
    }
}
