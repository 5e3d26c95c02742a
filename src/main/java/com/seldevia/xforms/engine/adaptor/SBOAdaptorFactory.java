/*
 * Creates an adaptor by asking the local client for the named service bound to the given session
 * manager, then sets the docbase name on it. Any failure, including a service that is not an
 * IServiceAdaptor, is wrapped in AdaptorException.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.adaptor.AdaptorException;

public class SBOAdaptorFactory implements AdaptorFactory
{
	static final String TYPE = "sbo";

	public Object createAdaptor(String serviceName, IDfSessionManager sessionManager, String docbaseName) throws AdaptorException
	{
		try
		{
			IDfClient internalClient = DfClient.getLocalClient();
			IServiceAdaptor adaptor = (IServiceAdaptor) (internalClient.newService(serviceName, sessionManager));
			adaptor.setDocbaseName(docbaseName);
			return adaptor;
		}
		catch (Exception e)
		{
			throw new AdaptorException(e);
		}
	}
}
