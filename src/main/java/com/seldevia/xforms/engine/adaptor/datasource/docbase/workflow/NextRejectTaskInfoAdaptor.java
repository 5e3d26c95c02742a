package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.inbox.IWorkflowTask;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This source data provider provides available rejecting activities/performers
 * of a task.
 * 
 * <P>
 * <DL>
 * <DT><B>Adaptor Type: </B>
 * <DD>Data Source
 * <DT><B>Required Parameters: </B>
 * <DL>
 * <DD>taskId
 * </DL>
 * <DT><B>Result Data Format: </B>
 * </DL>
 * 
 * <PRE>
 * &lt;item&gt;
 * 	&lt;activityId&gt;activity id&lt;/activityId&gt;
 * 	&lt;performerType&gt;performer type&lt;/performerType&gt;
 * 	&lt;taskName&gt;activity name&lt;/taskName&gt;
 * 	&lt;performer&gt;performer name&lt;/performer&gt;
 * &lt;/item&gt;
 * </PRE>
 */

public class NextRejectTaskInfoAdaptor extends NextTaskInfoAdaptor implements
		IDataSourceAdaptor, IDocbaseAdaptor {
	/**
	 * Each execute call starts with an empty map.
	 */
	private HashMap rejectActivities = new HashMap();

	/**
	 * Reject ids are loaded before super.execute so that the overridden getDocument filters
	 * against them.
	 */
	public Document execute(IAdaptorParameter[] ps) throws AdaptorException {
		initParameters(ps);
		rejectActivities.clear();

		try {
			IWorkflowTask task = getInboxService().getWorkflowTask(new DfId(taskId), true);
			IDfList list = task.getNextRejectActivities();
			for (int i = 0, total = list.getCount(); i < total; i++) {
				String id = ((IDfTypedObject) list.get(i)).getString("r_object_id");
				rejectActivities.put(id, id);
			}
		} catch (DfException err) {
			throw new AdaptorException(err);
		}
		return super.execute(ps);
	}

	/**
	 * Check whether the activity is in qualified reject task list.
	 * 
	 * @return true if in the qualified list, otherwise false.
	 */
	protected boolean isActivityQualified(String activityId) {
		return rejectActivities.containsKey(activityId);
	}

	/**
	 * Same row layout as the parent, but the performer column comes from the reject performer list
	 * instead of the forward one.
	 */
	protected Document getDocument() throws DfException {
		final Document doc = FormsXMLUtil.newDocument();
		final Element data = XMLUtility.createElement(doc, root);
		for (int i = 0; i < activityCount; i++) {
			Element row;
			final IDfTypedObject activityObject = taskInfo.getNextActivity(i);
			final String id = activityObject.getString("r_object_id");
			if (isActivityQualified(id)) {
				row = XMLUtility.createElement(data, this.row);
				String taskName = activityObject.getString("task_subject");
				// An empty or missing task subject falls back to the activity name at the same
				// index.
				if (taskName == null || taskName.length() <= 0)
					taskName = taskInfo.getNextActivityName(i);

				XMLUtility.createCDATAElement(row, "activityId", id);
				XMLUtility.createCDATAElement(row, "taskName", taskName);
				XMLUtility.createCDATAElement(row, "performerType", String.valueOf(taskInfo
						.getNextActivityPerformerType(i)));
				// The activityName request parameter, not this row's activity, decides between
				// "(unassigned)" and the unknown key when no performers are listed.
				XMLUtility.createCDATAElement(row, "performer", getPerformerNameString(
						taskInfo.getNextRejectActivityPerformers(i), activityName));
			}
		}
		return doc;
	}
}
