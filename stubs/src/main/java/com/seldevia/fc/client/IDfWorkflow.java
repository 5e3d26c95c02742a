// Stand-in for the content repository client (com.seldevia.fc): a running workflow.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfId;

public interface IDfWorkflow extends IDfPersistentObject
{
	IDfId getProcessId();
}
