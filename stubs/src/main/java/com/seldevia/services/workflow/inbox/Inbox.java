// Stand-in for the repository's workflow inbox service (com.seldevia.services.workflow.inbox): reads a work item, its workflow and process from the store.
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.ArrayList;
import java.util.List;

/**
 * A work item (dmi_workitem) names its workflow (r_workflow_id) and its activity (r_act_def_id);
 * the workflow names its process (process_id). The process lists its activities (r_act_def_id,
 * r_act_name) and the links between them by activity name (r_link_src_act, r_link_dest_act); a
 * link whose r_link_src_port is REVERT is a reject link, any other a forward link. An activity
 * object (dm_activity) has task_subject, performer_type and the repeating performer_name.
 */
public class Inbox extends DfService implements IInbox
{
	private String docbase;

	public void setDocbase(String docbase)
	{
		this.docbase = docbase;
	}

	public IWorkflowTask getWorkflowTask(IDfId taskId, boolean withActivities) throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		try
		{
			IDfPersistentObject workItem = session.getObject(taskId);
			IDfWorkflow workflow = (IDfWorkflow) session.getObject(new DfId(workItem.getString("r_workflow_id")));
			IDfProcess process = (IDfProcess) session.getObject(workflow.getProcessId());
			WorkflowTask task = new WorkflowTask(process.getObjectId());
			String current = activityName(process, workItem.getString("r_act_def_id"));
			for (int i = 0; i < process.getValueCount("r_link_src_act"); i++)
			{
				String source = process.getRepeatingString("r_link_src_act", i);
				String target = process.getRepeatingString("r_link_dest_act", i);
				boolean reject = i < process.getValueCount("r_link_src_port") && "REVERT".equals(process.getRepeatingString("r_link_src_port", i));
				if (source.equals(current))
				{
					IDfPersistentObject activity = activity(session, process, target);
					task.next.add(activity);
					task.nextNames.add(target);
					(reject ? task.reject : task.forward).append(activity);
				}
				if (target.equals(current))
				{
					task.previous.add(activity(session, process, source));
					task.previousNames.add(source);
				}
			}
			return task;
		}
		finally
		{
			releaseSession(session);
		}
	}

	private static String activityName(IDfProcess process, String activityId)
	{
		for (int i = 0; i < process.getActivityCount(); i++)
		{
			if (process.getActivityDefId(i).getId().equals(activityId))
			{
				return process.getActivityName(i);
			}
		}
		throw new DfException("Process " + process.getObjectId() + " has no activity " + activityId);
	}

	private static IDfPersistentObject activity(IDfSession session, IDfProcess process, String name)
	{
		for (int i = 0; i < process.getActivityCount(); i++)
		{
			if (process.getActivityName(i).equals(name))
			{
				return session.getObject(process.getActivityDefId(i));
			}
		}
		throw new DfException("Process " + process.getObjectId() + " has no activity " + name);
	}

	private static class WorkflowTask implements IWorkflowTask, IWorkflowTaskInfo
	{
		private final IDfId processId;
		private final List<IDfTypedObject> next = new ArrayList<IDfTypedObject>();
		private final List<String> nextNames = new ArrayList<String>();
		private final List<IDfTypedObject> previous = new ArrayList<IDfTypedObject>();
		private final List<String> previousNames = new ArrayList<String>();
		private final IDfList forward = new DfList();
		private final IDfList reject = new DfList();

		WorkflowTask(IDfId processId)
		{
			this.processId = processId;
		}

		public IWorkflowTaskInfo getTaskInfo()
		{
			return this;
		}

		public IDfId getProcessId()
		{
			return processId;
		}

		public IDfList getNextForwardActivities()
		{
			return forward;
		}

		public IDfList getNextRejectActivities()
		{
			return reject;
		}

		public int getNextActivitiesCount()
		{
			return next.size();
		}

		public IDfTypedObject getNextActivity(int index)
		{
			return next.get(index);
		}

		public String getNextActivityName(int index)
		{
			return nextNames.get(index);
		}

		public int getNextActivityPerformerType(int index)
		{
			return next.get(index).getInt("performer_type");
		}

		public IDfList getNextForwardActivityPerformers(int index)
		{
			return performers(next.get(index));
		}

		public IDfList getNextRejectActivityPerformers(int index)
		{
			return performers(next.get(index));
		}

		public int getPreviousActivitiesCount()
		{
			return previous.size();
		}

		public IDfTypedObject getPreviousActivity(int index)
		{
			return previous.get(index);
		}

		public String getPreviousActivityName(int index)
		{
			return previousNames.get(index);
		}

		public int getPreviousActivityPerformerType(int index)
		{
			return previous.get(index).getInt("performer_type");
		}

		public IDfList getPreviousActivityPerformers(int index)
		{
			return performers(previous.get(index));
		}

		private static IDfList performers(IDfTypedObject activity)
		{
			IDfList performers = new DfList();
			for (int i = 0; i < activity.getValueCount("performer_name"); i++)
			{
				performers.append(activity.getRepeatingString("performer_name", i));
			}
			return performers;
		}
	}
}
