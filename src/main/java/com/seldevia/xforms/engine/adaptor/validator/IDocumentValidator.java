package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import org.w3c.dom.Document;

/**
 * <code>IDocumentValidator</code> handles validating incoming Document.
 */
public interface IDocumentValidator extends IAdaptor
{
    /**
     * Validate the incoming value and returns true if the value is valid and with no errors detected.
     * 
     * @param doc
     *            The DOM document to be validated
     * @return true if the XML Document is meeting requirements.
     * @throws XFormsProcessorException
     */
    boolean validate(Document doc) throws XFormsProcessorException;
}
