// Stand-in for the content repository client (com.seldevia.fc): base of services created by the client.
package com.seldevia.fc.client;

public abstract class DfService implements IDfService
{
	private IDfSessionManager sessionManager;

	public void setSessionManager(IDfSessionManager sessionManager)
	{
		this.sessionManager = sessionManager;
	}

	protected IDfSessionManager getSessionManager()
	{
		return sessionManager;
	}

	protected void releaseSession(IDfSession session)
	{
		if (session != null)
		{
			sessionManager.release(session);
		}
	}
}
