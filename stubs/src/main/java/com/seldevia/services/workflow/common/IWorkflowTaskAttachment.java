// Stand-in for the repository's workflow services (com.seldevia.services.workflow.common): a package of a workflow and the documents put in it.
package com.seldevia.services.workflow.common;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public interface IWorkflowTaskAttachment
{
	boolean isVisible();

	String getRequiredType();

	/** The labels a document must carry, as strings; empty when any will do. */
	IDfList getRequiredLabel();

	void addDocuments(IDfList ids) throws DfException;
}
