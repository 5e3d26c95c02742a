// Stand-in for the cache framework: the session manager and repository of the calling thread, read by repository-aware caches.
package com.emc.documentum.bpm.infra.cache.extension;

import com.seldevia.fc.client.IDfSessionManager;

public class ClientContext
{
	private static final ThreadLocal<IDfSessionManager> SESSION_MANAGER = new ThreadLocal<IDfSessionManager>();

	private static final ThreadLocal<String> DOCBASE = new ThreadLocal<String>();

	public static void setDocbaseInfo(IDfSessionManager sessionManager, String docbase)
	{
		SESSION_MANAGER.set(sessionManager);
		DOCBASE.set(docbase);
	}

	public static IDfSessionManager getSessionManager()
	{
		return SESSION_MANAGER.get();
	}

	public static String getDocbase()
	{
		return DOCBASE.get();
	}
}
