/*
 * Creates an adaptor by loading the named class and calling its no-argument constructor. An
 * adaptor that implements IDocbaseAdaptor is given the docbase name and session manager before it
 * is returned.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;

public class ClassAdaptorFactory implements AdaptorFactory
{
	static final String TYPE = "class";

	public Object createAdaptor(String className, IDfSessionManager sessionManager, String docbaseName) throws AdaptorException
	{
		try
		{
			Class adaptorClass = Class.forName(className);
			Object adaptor = adaptorClass.newInstance();

			if (adaptor instanceof IDocbaseAdaptor)
			{
				((IDocbaseAdaptor) (adaptor)).setDocbaseName(docbaseName);
				((IDocbaseAdaptor) (adaptor)).setSessionManager(sessionManager);
			}

			return adaptor;
		}
		catch (ClassNotFoundException cnfe)
		{
			// A missing class is reported as CLASS_NOT_FOUND with the class name as its argument;
			// any other failure, such as a missing public constructor, is wrapped as is.
			throw new AdaptorException(cnfe, AdaptorFailureType.CLASS_NOT_FOUND, new Object[] { className }, null);
		}
		catch (Exception e)
		{
			throw new AdaptorException(e);
		}
	}
}
