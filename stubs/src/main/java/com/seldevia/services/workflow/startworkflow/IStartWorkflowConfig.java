// Stand-in for the repository's start-workflow service (com.seldevia.services.workflow.startworkflow): what a workflow is started with.
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;

public interface IStartWorkflowConfig
{
	void setWorkflowName(String name);

	/** The package of the name, or null. */
	IWorkflowTaskAttachment getAttachment(String packageName);

	/** The packages, as IWorkflowTaskAttachment items. */
	IDfList getAttachments();
}
