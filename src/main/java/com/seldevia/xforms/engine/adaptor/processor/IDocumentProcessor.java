/*
 * Contract for adaptors that take form data and return a resulting document, with no docbase
 * context.
 */
package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import org.w3c.dom.Document;

public interface IDocumentProcessor extends IAdaptor
{	
	public Document execute(Document formData) throws AdaptorException;
}
