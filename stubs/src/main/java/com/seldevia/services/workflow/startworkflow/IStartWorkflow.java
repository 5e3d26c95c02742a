// Stand-in for the repository's start-workflow service (com.seldevia.services.workflow.startworkflow): starts a workflow of a process.
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IStartWorkflow extends IDfService
{
	IStartWorkflowConfig getConfig(IDfId processId, String docbase) throws DfException;

	/** Returns the id of the new workflow. */
	IDfId startWorkflow(IStartWorkflowConfig config) throws DfException;
}
