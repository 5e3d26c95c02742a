/*
 * Contract for adaptors that take the built parameter array and return a whole XML document, or
 * throw AdaptorException.
 */
package com.seldevia.xforms.engine.adaptor.datasource;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import org.w3c.dom.Document;

public interface IDataSourceAdaptor extends IAdaptor
{
   public Document execute(IAdaptorParameter[] params) 
         throws AdaptorException;
}
