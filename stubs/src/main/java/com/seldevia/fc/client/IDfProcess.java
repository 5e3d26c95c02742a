// Stand-in for the content repository client (com.seldevia.fc): a workflow process definition.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfId;

public interface IDfProcess extends IDfSysObject
{
	int getActivityCount();

	IDfId getActivityDefId(int index);

	String getActivityName(int index);
}
