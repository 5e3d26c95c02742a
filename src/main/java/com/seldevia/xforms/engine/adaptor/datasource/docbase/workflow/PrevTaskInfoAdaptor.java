/*
 * Builds an XML list of the activities that came before a workflow task, with one item per
 * activity carrying its id, name, performer type and performers. execute takes taskId and
 * activityName from the parameters, fetches the task through a new inbox service, and keeps its
 * task info, previous-activity count and process in fields. getDocument then walks those fields by
 * index. setSessionManager and setDocbaseName have to run before execute. isActivityQualified
 * always answers true, so no previous activity is filtered out.
 */
package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.inbox.IInbox;
import com.seldevia.services.workflow.inbox.IWorkflowTask;
import com.seldevia.services.workflow.inbox.IWorkflowTaskInfo;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This source data provider provides information of preceding task/performer
 * list.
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
public class PrevTaskInfoAdaptor implements IDataSourceAdaptor, IDocbaseAdaptor {
	protected String root = "task_info";
	protected String row = "item";
	/**
	 * These per-call values persist on the instance, so one adaptor holds the state of only its
	 * latest execute call.
	 */
	protected String taskId = null;
	protected IWorkflowTaskInfo taskInfo = null;
	protected int activityCount;
	protected String docbaseName = null;
	
	protected IDfSessionManager sessionManager = null;
	protected String activityName = null;
	protected IDfProcess process = null;

	public void init(IAdaptorConfiguration config) throws AdaptorException {
	}

	public Document execute(IAdaptorParameter[] ps) throws AdaptorException {
		initParameters(ps);
		
		IDfSession s = null;
		try {
			// The session serves only to load the process below; the finally block releases it on
			// success and on failure alike.
			s = sessionManager.getSession(docbaseName);
			
			IWorkflowTask task = getInboxService().getWorkflowTask(new DfId(taskId), true);
			taskInfo = task.getTaskInfo();
			// Must be set before getDocument runs, since the document loop stops at this count.
			activityCount = taskInfo.getPreviousActivitiesCount();
			
			process = (IDfProcess)s.getObject(task.getProcessId());
			return getDocument();
		} catch (DfException err) {
			throw new AdaptorException(err);
		} finally {
			sessionManager.release(s);
		}
	}

	public void destroy() throws AdaptorException {
	}

	static String getRequiredProperty(Properties props, String pn)
			throws AdaptorException {
		String prop = props.getProperty(pn);
		// A blank or whitespace-only value is rejected, but a found value is returned as it was,
		// surrounding spaces included.
		if (prop == null || prop.trim().length() <= 0)
			throw new AdaptorException("Required property: " + pn + " not found.");

		return prop;
	}

	protected Document getDocument() throws DfException {
		final Document doc = FormsXMLUtil.newDocument();
		final Element data = XMLUtility.createElement(doc, root);
		for (int i = 0; i < activityCount; i++) {
			// The local row hides the field, so the element name comes from this.row.
			final Element row;
			final IDfTypedObject activityObject = taskInfo.getPreviousActivity(i);
			final String id = activityObject.getString("r_object_id");
			if (isActivityQualified(id)) {
				row = XMLUtility.createElement(data, this.row);

				String taskName = activityObject.getString("task_subject");
				// Uses the previous activity's name at index i when the subject is null or empty.
				if (taskName == null || taskName.length() <= 0)
					taskName = taskInfo.getPreviousActivityName(i);

				XMLUtility.createCDATAElement(row, "activityId", id);
				XMLUtility.createCDATAElement(row, "taskName", taskName);
				XMLUtility.createCDATAElement(row, "performerType", String.valueOf(taskInfo.getPreviousActivityPerformerType(i)));
				// The activityName parameter, not this row's activity, decides the unassigned
				// fallback, so every row gets the same answer.
				XMLUtility.createCDATAElement(row, "performer", getPerformerNameString(taskInfo.getPreviousActivityPerformers(i), activityName));
			}
		}
		return doc; 
	}
	
	/**
	 * Get inbox service handle.
	 */	
	protected IInbox getInboxService() throws DfException {
		// A fresh service per call, tied to the session manager and the configured docbase.
		IInbox svc = (IInbox) DfClient.getLocalClient().newService(IInbox.class.getName(), sessionManager);
		svc.setDocbase(docbaseName);
		return svc;
	}

	/**
	 * Return the performer list string.
	 */
	protected String getPerformerNameString(IDfList list, String activityName)
			throws DfException {
			String performer;
			String prefix = "MSG_";
			String postfix = "";
			String unFormattedName = "PERFORMER_";
			String comma = ", ";
			String unassigned = "(unassigned)";

			// Example: values x and y give "x, y"; no values give "(unassigned)" for a
			// run-time-chosen activity and "MSG_PERFORMER_UNKNOWN" otherwise.
			if (list.getCount() > 0) {
				StringBuffer sb = new StringBuffer();
				listToStr(list, sb, comma);
				performer = sb.toString();
			} else {
				if (hasDynamicPerformer(activityName))
					performer = unassigned;
				else
					performer = prefix + unFormattedName + "UNKNOWN" + postfix;
			}
		return performer;
	}
	
	StringBuffer listToStr(IDfList list, StringBuffer sb, String comma) throws DfException {
		int count = list.getCount();

			// Appends the first value bare and every later value after the comma string; an empty
			// list adds nothing.
			if (count > 0) {
				sb.append(list.get(0).toString());
			}	  

			for (int i = 1; i < count; i++) {
				sb.append(comma).append(list.get(i).toString());
			}

		return sb;
	}	

	/**
	 * Is an activity needs user to choose performers?
	 */
	protected boolean hasDynamicPerformer(String activityName)
			throws DfException {
		return hasDynamicPerformer(process, activityName);
	}

	/**
	 * Is the activity included in the qualified task list?
	 * 
	 * @return true if in the qualified task list, otherwise false.
	 */
	protected boolean isActivityQualified(String activityId) {
		return true;
	}

	protected void initParameters(IAdaptorParameter[] ps) {
		// Reads only taskId and activityName; if a name repeats, the last value wins.
		for (int i = 0; i < ps.length; i++)
			if ("taskId".equals(ps[i].getParameterInfo().getName()))
				taskId = (String)ps[i].getObject();
			else if ("activityName".equals(ps[i].getParameterInfo().getName()))
				activityName = (String)ps[i].getObject();
	}

	public void setSessionManager(IDfSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setDocbaseName(String docbaseName) {
		this.docbaseName = docbaseName;
	}
	
	private static boolean hasDynamicPerformer(IDfTypedObject process, String activityName) 
		throws DfException
	{
		// Without a loaded process or an activityName parameter the answer is false.
		if(process == null || activityName == null)
			return false;

		// findString returns -1 when activityName is absent from the act_choose_for values, so any
		// other index means performers are chosen at run time.
		return process.findString("act_choose_for", activityName) != -1;
	}
}
