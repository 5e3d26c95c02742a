// Stand-in for the content repository client (com.seldevia.fc): an object with attributes.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfId;

public interface IDfTypedObject
{
	IDfId getObjectId();

	IDfSession getSession();

	String getString(String attr);

	int getInt(String attr);

	boolean getBoolean(String attr);

	void setString(String attr, String value);

	void setBoolean(String attr, boolean value);

	void setInt(String attr, int value);

	int getValueCount(String attr);

	String getRepeatingString(String attr, int index);

	boolean getRepeatingBoolean(String attr, int index);

	void appendString(String attr, String value);

	void appendBoolean(String attr, boolean value);

	void removeAll(String attr);

	int findString(String attr, String value);
}
