/*
 * Loads the XForms instance document from the repository. The context's form service returns the
 * instance content for the instance id, template id, new-instance flag and docbase name, and
 * DOMUtility parses that content into a DOM Document. Any failure is wrapped in an
 * XFormsProcessorException.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.tools.util.DOMUtility;
import com.seldevia.xforms.engine.RetrievalHandler;
import com.seldevia.xforms.engine.XFormsProcessorException;

import org.w3c.dom.Document;

public class DocbaseRetrievalHandler implements RetrievalHandler
{
    // Private fields
    private DocbaseXFormsContext context = null;

    // Constructors
    public DocbaseRetrievalHandler(DocbaseXFormsContext context)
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
                instance = DOMUtility.loadDocument(
                    getContext().getFormService().getInstanceContent(
                        getContext().getInstanceId(), getContext().getTemplateId(),
                        getContext().isNew(), getContext().getDocbaseName()));
            }
            catch (Exception ex)
            {
                throw new XFormsProcessorException(ex);
            }
        }
        return instance;
    }
    
    // access methods
    protected DocbaseXFormsContext getContext()
    {
        // Every lookup in getInstance goes through this accessor, so a subclass can supply a
        // different context.
        return this.context;
    }
}
