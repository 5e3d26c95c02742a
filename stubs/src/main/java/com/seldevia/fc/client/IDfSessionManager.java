// Stand-in for the content repository client (com.seldevia.fc): hands out sessions by repository name.
package com.seldevia.fc.client;

public interface IDfSessionManager
{
	IDfSession getSession(String docbaseName) throws DfServiceException;

	void release(IDfSession session);
}
