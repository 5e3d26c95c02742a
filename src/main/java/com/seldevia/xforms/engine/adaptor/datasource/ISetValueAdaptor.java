/*
 * Contract for adaptors that return a single value; the executor wraps that value into a one-field
 * XML document.
 */
package com.seldevia.xforms.engine.adaptor.datasource;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

public interface ISetValueAdaptor extends IAdaptor
{
   public Object execute(IAdaptorParameter[] params) 
      throws AdaptorException;
}
