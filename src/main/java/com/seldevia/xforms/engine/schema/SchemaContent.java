package com.seldevia.xforms.engine.schema;

import com.seldevia.xforms.engine.XFormsProcessorException;

import java.io.InputStream;

/**
 * Manages a W3C XML schema.
 * 
 *
 */
public interface SchemaContent extends Schema{

	
	/**
	 * Gets the content of this schema. The content returned by this method must be
	 * valid text XML document.
	 * 
	 * @return the schema content
	 * @throws XFormsProcessorException
	 *             - if any error occurs
	 * @see #getId()
	 */
	InputStream getContent() throws XFormsProcessorException;
	
}
