// Stand-in for the content repository client (com.seldevia.fc): a running workflow.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class DfWorkflow extends DfPersistentObject implements IDfWorkflow
{
	public IDfId getProcessId()
	{
		return new DfId(getString("process_id"));
	}
}
