/*
 * Runs a configured adaptor against a whole DOM document and reports whether it passes. The
 * implementation comes from the inherited adaptor info, and only an IDocumentValidator is asked to
 * validate.
 */
package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import org.w3c.dom.Document;

/**
 * Create and execute a IDocumentValidator adaptor.
 */
public class DocumentValidatorExecutor extends AdaptorExecutor
{
   
    public DocumentValidatorExecutor(AdaptorInfo info, AdaptorSpec spec, IAdaptorParameterBuilder builder, XFormsContext context) throws AdaptorException
    {
        super(info, spec, builder, context);
    }
    
    public boolean execute(Document doc) throws Exception
    {   
        boolean result = true;
        IAdaptor validator = (IAdaptor)this.adaptorInfo.getImplementation();   
        // Any other kind of adaptor is skipped, so execute returns the default true instead of
        // failing.
        if(validator instanceof IDocumentValidator)
            result = ((IDocumentValidator)validator).validate(doc);

        return result;
    }

}
