package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.adaptor.AdaptorException;

/**
 * This interface could be used to create specific adaptors which would be involved by adaptor calls in the data engine.
 */
public interface AdaptorFactory
{
	/**
	 * This method is used to create an adaptor instance.
	 * 
	 * @param implementationDefinition
	 *            Implementation configuration of adaptor
	 * @param sessionManager
	 *            Session manager of a docbase
	 * @param docbaseName
	 *            Name of a docbase
	 * @return Instance of an adaptor
	 * @throws AdaptorException
	 */
	public Object createAdaptor(String implementationDefinition, IDfSessionManager sessionManager, String docbaseName) throws AdaptorException;
}
