package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;

/**
 * A integer initializer interface.
 */
public interface IIntegerInitializer extends IItemInitializer{
	
	/**
	 * Get the initial Integer value
	 */
	public Integer getInitialInteger(Integer intValue) throws AdaptorException;
}
