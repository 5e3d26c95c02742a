package com.seldevia.xforms.engine.adaptor;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

/**
 * Basic interface all adaptors will have to implement in order to be called as local Java class.
 */
public interface IAdaptor
{
	/**
	 * Called once right after creation, before the adaptor is used.
	 */
	public void init(IAdaptorConfiguration config) throws AdaptorException;

	/**
	 * Called from AdaptorContext.destroy(); failures are logged there.
	 */
	public void destroy() throws AdaptorException;
}
