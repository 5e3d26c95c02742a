// Stand-in for the repository's workflow inbox service (com.seldevia.services.workflow.inbox): a work item with its process.
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IWorkflowTask
{
	IWorkflowTaskInfo getTaskInfo() throws DfException;

	IDfId getProcessId() throws DfException;

	IDfList getNextForwardActivities() throws DfException;

	IDfList getNextRejectActivities() throws DfException;
}
