package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.inbox.IWorkflowTask;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * This source data provider provides available forwarding activities/performers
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
public class NextForwardTaskInfoAdaptor extends NextTaskInfoAdaptor implements
		IDataSourceAdaptor, IDocbaseAdaptor {
	/**
	 * Ids are both key and value, so only key membership matters. Each execute call starts with
	 * an empty map.
	 */
	private HashMap forwardActivities = new HashMap();

	/**
	 * The qualified set must be filled before super.execute runs, because the inherited
	 * getDocument consults isActivityQualified for every next activity.
	 */
	public Document execute(IAdaptorParameter[] ps) throws AdaptorException {
		initParameters(ps);
		forwardActivities.clear();

		try {
			IWorkflowTask task = getInboxService().getWorkflowTask(new DfId(taskId), true);
			IDfList list = task.getNextForwardActivities();
			for (int i = 0, total = list.getCount(); i < total; i++) {
				String id = ((IDfTypedObject) list.get(i)).getString("r_object_id");
				forwardActivities.put(id, id);
			}
		} catch (DfException err) {
			throw new AdaptorException(err);
		}
		// Parameters are parsed again by super.execute; this is harmless because initParameters
		// only assigns fields.
		return super.execute(ps);
	}

	/**
	 * Is the activity included in the qualified task list?
	 * 
	 * @return true if in the qualified task list, otherwise false.
	 */
	protected boolean isActivityQualified(String activityId) {
		return forwardActivities.containsKey(activityId);
	}
}
