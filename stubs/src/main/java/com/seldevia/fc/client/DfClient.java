// Stand-in for the content repository client (com.seldevia.fc): the local client: session managers and services by name.
package com.seldevia.fc.client;

import java.io.File;
import java.util.Properties;

public class DfClient implements IDfClient
{
	/** The system property naming the folder that holds one sub-folder per repository. */
	public static final String REPOSITORY_FOLDER_PROPERTY = "fc.repository.dir";

	private static final DfClient LOCAL = new DfClient();

	public static IDfClient getLocalClient()
	{
		return LOCAL;
	}

	/** A session manager on the repositories under the folder named by the system property fc.repository.dir. */
	public IDfSessionManager newSessionManager()
	{
		String root = System.getProperty(REPOSITORY_FOLDER_PROPERTY);
		return new DfSessionManager(root == null ? null : new File(root));
	}

	/**
	 * A new instance of the class that services.properties in the repository folder names for the
	 * service, or else of the class of that name; a DfService is given the session manager.
	 */
	public IDfService newService(String name, IDfSessionManager sessionManager)
	{
		String className = name;
		try
		{
			File root = sessionManager instanceof DfSessionManager ? ((DfSessionManager) sessionManager).getRoot() : null;
			if (root != null && new File(root, "services.properties").isFile())
			{
				Properties services = DfRepository.load(new File(root, "services.properties"));
				className = services.getProperty(name, name).trim();
			}
			IDfService service = (IDfService) Class.forName(className, true, DfRepository.loader()).getDeclaredConstructor().newInstance();
			if (service instanceof DfService)
			{
				((DfService) service).setSessionManager(sessionManager);
			}
			return service;
		}
		catch (Exception e)
		{
			throw new DfServiceException("Cannot create service " + name + " (" + className + ")", e);
		}
	}
}
