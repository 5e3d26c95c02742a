// Stand-in for the repository's workflow inbox service (com.seldevia.services.workflow.inbox): the activities around a work item and their performers.
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public interface IWorkflowTaskInfo
{
	int getNextActivitiesCount() throws DfException;

	IDfTypedObject getNextActivity(int index) throws DfException;

	String getNextActivityName(int index) throws DfException;

	int getNextActivityPerformerType(int index) throws DfException;

	IDfList getNextForwardActivityPerformers(int index) throws DfException;

	IDfList getNextRejectActivityPerformers(int index) throws DfException;

	int getPreviousActivitiesCount() throws DfException;

	IDfTypedObject getPreviousActivity(int index) throws DfException;

	String getPreviousActivityName(int index) throws DfException;

	int getPreviousActivityPerformerType(int index) throws DfException;

	IDfList getPreviousActivityPerformers(int index) throws DfException;
}
