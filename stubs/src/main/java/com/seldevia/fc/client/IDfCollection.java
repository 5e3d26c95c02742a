// Stand-in for the content repository client (com.seldevia.fc): the rows of a query result.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public interface IDfCollection
{
	boolean next();

	void close();

	String getString(String column);

	int getInt(String column);

	IDfId getId(String column);

	IDfTime getTime(String column);

	int getAttrCount();

	IDfAttr getAttr(int index);

	int getAttrDataType(String column);
}
