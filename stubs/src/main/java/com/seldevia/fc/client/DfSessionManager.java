// Stand-in for the content repository client (com.seldevia.fc): hands out sessions on the repositories under one folder, without a pool.
package com.seldevia.fc.client;

import java.io.File;

class DfSessionManager implements IDfSessionManager
{
	private final File root;

	DfSessionManager(File root)
	{
		this.root = root;
	}

	File getRoot()
	{
		return root;
	}

	public IDfSession getSession(String docbaseName) throws DfServiceException
	{
		if (root == null)
		{
			throw new DfServiceException("The system property " + DfClient.REPOSITORY_FOLDER_PROPERTY + " names no repository folder");
		}
		return new DfSession(DfRepository.get(root, docbaseName));
	}

	/** Sessions hold nothing to give back; null is accepted. */
	public void release(IDfSession session)
	{
	}
}
