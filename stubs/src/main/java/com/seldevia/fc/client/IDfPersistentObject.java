// Stand-in for the content repository client (com.seldevia.fc): a stored object.
package com.seldevia.fc.client;

public interface IDfPersistentObject extends IDfTypedObject
{
	IDfType getType();

	int getVStamp();

	void save();

	IDfCollection getParentRelatives(String relationName);

	IDfCollection getChildRelatives(String relationName);
}
