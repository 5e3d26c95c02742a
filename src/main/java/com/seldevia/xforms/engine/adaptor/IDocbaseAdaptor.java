/*
 * Implemented by adaptors that ClassAdaptorFactory must give a docbase name and session manager.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.IDfSessionManager;

public interface IDocbaseAdaptor
{
	public void setDocbaseName(String docbaseName);

	public void setSessionManager(IDfSessionManager sessionManager);
}
