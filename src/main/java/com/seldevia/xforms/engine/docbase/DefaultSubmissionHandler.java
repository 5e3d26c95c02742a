/*
 * Submission handler bound to a DocumentXFormsContext. Its submit reads neither the submission
 * element nor the content stream, so nothing is sent or stored and no exception is raised.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.xforms.engine.SubmissionHandler;
import com.seldevia.xforms.engine.XFormsProcessorException;

import java.io.InputStream;

import org.w3c.dom.Element;

class DefaultSubmissionHandler implements SubmissionHandler
{
    // Private fields
    private DocumentXFormsContext context = null;

    // Constructor
    public DefaultSubmissionHandler(DocumentXFormsContext context)
    {
        // A null context fails at construction, even though submit never uses it.
        if (context == null)
        {
            throw new NullPointerException("context");
        }

        this.context = context;
    }

    // Public methods
    public void submit(Element submission, InputStream content) throws XFormsProcessorException
    {
        // Submissions are ignored by this handler.
    }
}
