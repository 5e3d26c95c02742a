/*
 * Stores a submitted XForms instance in the repository. submit checks that the submission action
 * names this context's instance, reads the whole content stream into memory, and passes it with
 * the instance id, template id and docbase name to the form service. A missing form aspect on a
 * new instance is tolerated; every other failure becomes an XFormsProcessorException.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.common.DfException;
import com.seldevia.services.xforms.IFormService;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.xforms.engine.SubmissionHandler;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.storage.FormAspectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

public class DocbaseSubmissionHandler implements SubmissionHandler
{
    // Private fields
    private DocbaseXFormsContext context = null;
    
    // Constructor
    public DocbaseSubmissionHandler(DocbaseXFormsContext context)
    {
        if (context == null)
        {
            throw new NullPointerException("context");
        }

        this.context = context;
    }
    
    // Public methods
    public void submit(Element submission, InputStream content) throws XFormsProcessorException
    {
        // The action attribute is looked up in the XForms namespace on the submission element.
        String action = XMLUtility.getAttribute("http://www.w3.org/2002/xforms", submission, "action");
        if (action == null)
            throw new XFormsProcessorException("submission has no action");

        // The action must start with the prefix; the id is everything after it.
        int p = action.indexOf(DocbaseXFormsContext.DOCBASE_PREFIX);
        // Example: "docbase:abc" gives p = 0 and id "abc". "x docbase:abc" gives p = 2 and "abc"
        // gives p = -1, and both are rejected.
        if (p != 0)
            throw new XFormsProcessorException("action is invalid");

        String id = action.substring(DocbaseXFormsContext.DOCBASE_PREFIX.length());
        if (!id.equals(getContext().getInstanceId().getId()))
            throw new XFormsProcessorException("incorrect instance id " + id);

        try
        {
            IFormService formService = getContext().getFormService();

            // Copies the stream in 1024-byte chunks until read returns -1; the stream is not
            // closed here.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int bytesRead = content.read(buffer);
            while (bytesRead != -1)
            {
                bos.write(buffer, 0, bytesRead);
                bytesRead = content.read(buffer);
            }

            formService.updateFormInstanceContent(getContext().getInstanceId(),
            									  getContext().getTemplateId(),
            		                              bos, getContext().getDocbaseName());
        }
        catch (DfException ex)
        {
        	// a new instance without the form aspect attached is accepted
        	if (ex instanceof FormAspectException)
        	{
        		// For a new instance this failure returns without storing anything; for an
        		// existing instance it is rethrown like any other DfException.
        		if ("FORM_E_ASPECT_NOT_ATTACHED".equals(ex.getMessageId()))
        		{
        			if (getContext().isNew()) return;
        		}
        	}
            throw new XFormsProcessorException(ex);
        }
        catch (IOException ex)
        {
            throw new XFormsProcessorException(ex);
        }
    }
    
    // access methods
    protected DocbaseXFormsContext getContext()
    {
        return this.context;
    }
}
