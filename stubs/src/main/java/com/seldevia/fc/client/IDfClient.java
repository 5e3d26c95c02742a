// Stand-in for the content repository client (com.seldevia.fc): the local client.
package com.seldevia.fc.client;

public interface IDfClient
{
	IDfService newService(String name, IDfSessionManager sessionManager);

	IDfSessionManager newSessionManager();
}
