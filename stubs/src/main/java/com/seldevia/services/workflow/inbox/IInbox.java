// Stand-in for the repository's workflow inbox service (com.seldevia.services.workflow.inbox): reads work items.
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IInbox extends IDfService
{
	void setDocbase(String docbase);

	IWorkflowTask getWorkflowTask(IDfId taskId, boolean withActivities) throws DfException;
}
