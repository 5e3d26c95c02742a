/*
 * Contract for adaptors that transform form data and also need the docbase context, such as its
 * session manager and instance id.
 */
package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import org.w3c.dom.Document;

public interface IDocbaseDocumentProcessor extends IAdaptor
{
	public Document execute(Document formData, DocbaseXFormsContext context) throws AdaptorException;
}
