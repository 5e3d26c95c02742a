/*
 * Runs one configured adaptor over a form document: the adaptor held by the inherited adaptorInfo
 * is checked against the two processor interfaces, and the result of its execute call is returned.
 * Plain document processors get only the document. Docbase processors also get the inherited
 * context, cast to DocbaseXFormsContext.
 */
package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.IAdaptor;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import org.w3c.dom.Document;

/**
 * Executor for IDocumentProcessor and IDocbaseDocumentProcessor
 *
 */
public class DocumentProcessorExecutor extends AdaptorExecutor
{
    public DocumentProcessorExecutor(AdaptorInfo adaptorInfo, AdaptorSpec adaptorSpec, IAdaptorParameterBuilder parameters, XFormsContext context) throws AdaptorException
    {
        super(adaptorInfo, adaptorSpec, parameters, context);
    }
    
    public Document execute(Document doc) throws Exception
    {
        Document out = doc;
        IAdaptor adaptor = (IAdaptor)adaptorInfo.getImplementation();
        if (adaptor != null)
        {
            // IDocumentProcessor is tested first, so an adaptor that implements both interfaces
            // never receives the docbase context.
            if (adaptor instanceof IDocumentProcessor)
            {
                IDocumentProcessor processAdaptor = (IDocumentProcessor) adaptor;
                out = processAdaptor.execute(doc);
            }
            else if ((adaptor instanceof IDocbaseDocumentProcessor) && (context instanceof DocbaseXFormsContext))
            {
                IDocbaseDocumentProcessor processAdaptor = (IDocbaseDocumentProcessor) adaptor;
                out = processAdaptor.execute(doc, (DocbaseXFormsContext) context);
            }
        }
        // A null implementation, or a docbase processor run under any other context type, leaves
        // the input document to be returned unchanged.
        return out;
    }
}
