// Stand-in for the content repository client (com.seldevia.fc): a session on one repository.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfId;

public interface IDfSession
{
	IDfPersistentObject getObject(IDfId id);

	IDfPersistentObject newObject(String typeName);

	IDfPersistentObject getObjectByQualification(String qualification);

	IDfId getIdByQualification(String qualification);

	IDfFolder getFolderByPath(String path);

	IDfType getType(String typeName);

	String getDocbaseName();
}
