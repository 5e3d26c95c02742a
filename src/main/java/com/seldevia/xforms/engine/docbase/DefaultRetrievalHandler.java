/*
 * Supplies the XForms instance document by asking a DocumentXFormsContext for it. The constructor
 * rejects a null context, and getInstance wraps any exception from the context in an
 * XFormsProcessorException.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.xforms.engine.RetrievalHandler;
import com.seldevia.xforms.engine.XFormsProcessorException;

import org.w3c.dom.Document;

class DefaultRetrievalHandler implements RetrievalHandler
{
    // Private fields
    private DocumentXFormsContext context = null;

    // Constructors
    public DefaultRetrievalHandler(DocumentXFormsContext context)
    {
        if (context == null)
        {
            throw new NullPointerException("context");
        }

        this.context = context;
    }

    // Public methods
    public Document getInstance() throws XFormsProcessorException
    {
        Document instance = null;

        if (this.context != null)
        {
            try
            {
                // Any exception, checked or unchecked, thrown by the context is rethrown wrapped,
                // so callers handle a single exception type.
                instance = this.context.getInstance();
            }
            catch (Exception ex)
            {
                throw new XFormsProcessorException(ex);
            }
        }

        return instance;
    }
}
