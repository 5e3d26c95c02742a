package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This source data provider provides audit trail history for a workflow.
 * 
 * <P>
 * <DL>
 * <DT><B>Adaptor Type: </B>
 * <DD>Data Source
 * <DT><B>Required Parameters: </B>
 * <DL>
 * <DD>workflowId
 * </DL>
 * <DT><B>Optional Parameters: </B>
 * <DL>
 * <DD>dm_addnote
 * </DL>
 * <DL>
 * <DD>dm_addpackage
 * </DL>
 * <DL>
 * <DD>dm_autotransactivity
 * </DL>
 * <DL>
 * <DD>dm_changedactivityinstancestate
 * </DL>
 * <DL>
 * <DD>dm_changestateactivity
 * </DL>
 * <DL>
 * <DD>dm_changestateprocess
 * </DL>
 * <DL>
 * <DD>dm_changestateworkflow
 * </DL>
 * <DL>
 * <DD>dm_completedworkitem
 * </DL>
 * <DL>
 * <DD>dm_delegatedworkitem
 * </DL>
 * <DL>
 * <DD>dm_portselect
 * </DL>
 * <DL>
 * <DD>dm_removenote
 * </DL>
 * <DL>
 * <DD>dm_removepackage
 * </DL>
 * <DL>
 * <DD>dm_selectedworkitem
 * </DL>
 * <DL>
 * <DD>dm_startedworkitem
 * </DL>
 * <DL>
 * <DD>dm_startworkflow
 * </DL>
 * <DL>
 * <DD>dm_wf_autodelegate_failure
 * </DL>
 * <DL>
 * <DD>dm_wf_resolve_failure
 * </DL>
 * <DL>
 * <DD>dm_waitingonevent
 * </DL>
 * <DL>
 * <DD>dm_finishworkflow
 * </DL>
 * <DL>
 * <DD>dm_signoff
 * </DL>
 * <DL>
 * <DD>dm_abortworkflow
 * </DL>
 * <DT><B>Result Data Format: </B>
 * </DL>
 * 
 * <PRE>
 * &lt;item&gt;
 * 	&lt;event_name&gt;dm_startworkflow&lt;/event_name&gt;
 * 	&lt;user_name&gt;sampleuser&lt;/user_name&gt;
 * 	&lt;time_stamp&gt;2004-08-02T11:33:24+0000&lt;/time_stamp&gt;
 * &lt;/item&gt;
 * &lt;item&gt;
 * 	&lt;event_name&gt;dm_autotransactivity&lt;/event_name&gt;
 * 	&lt;user_name&gt;sampleuser&lt;/user_name&gt;
 * 	&lt;time_stamp&gt;2004-08-02T11:33:26+0000&lt;/time_stamp&gt;
 * &lt;/item&gt;
 * &lt;item&gt;
 * 	&lt;event_name&gt;dm_startedworkitem&lt;/event_name&gt;
 * 	&lt;user_name&gt;sampleuser&lt;/user_name&gt;
 * 	&lt;time_stamp&gt;2004-08-03T08:42:38+0000&lt;/time_stamp&gt;
 * &lt;/item&gt;
 * &lt;item&gt;
 * 	&lt;event_name&gt;dm_finishworkflow&lt;/event_name&gt;
 * 	&lt;user_name&gt;sampleuser&lt;/user_name&gt;
 * 	&lt;time_stamp&gt;2004-08-03T08:42:42+0000&lt;/time_stamp&gt;
 * &lt;/item&gt;
 * </PRE>
 * 
 */
public class TaskAuditHistoryAdaptor implements IDataSourceAdaptor, IDocbaseAdaptor {
	private String root = "audithistory_info";
	private String row = "item";
	private String workflowId = null;
	private String docbaseName = null;

	private IDfSessionManager sessionManager = null;
	protected String[] columnNames;
	/**
	 * Each execute call starts with empty maps, so only its own parameters enable events.
	 */
	private HashMap events = new HashMap();
	private HashMap parameterMap = new HashMap();

	private static final int DM_STARTEDWORKITEM = 0;
	private static final int DM_SELECTEDWORKITEM = 1;
	private static final int DM_COMPLETEDWORKITEM = 2;
	private static final int DM_DELEGATEDWORKITEM = 3;
	private static final int DM_WAITINGONEVENT = 4;
	private static final int DM_STARTWORKFLOW = 5;
	private static final int DM_FINISHWORKFLOW = 6;
	private static final int DM_ABORTWORKFLOW = 7;
	private static final int DM_CHANGESTATEWORKFLOW = 8;
	private static final int DM_AUTOTRANSACTIVITY = 9;
	private static final int DM_CHANGEDACTIVITYINSTANCESTATE = 10;
	private static final int DM_CHANGESTATEACTIVITY = 11;
	private static final int DM_CHANGESTATEPROCESS = 12;
	private static final int DM_WF_RESOLVE_FAILURE = 13;
	private static final int DM_WF_AUTODELEGATE_FAILURE = 14;
	private static final int DM_ADDNOTE = 15;
	private static final int DM_REMOVENOTE = 16;
	private static final int DM_ADDPACKAGE = 17;
	private static final int DM_REMOVEPACKAGE = 18;
	private static final int DM_PORTSELECT = 19;
	private static final int DM_SIGNOFF = 20;

	/**
	 * A static map filled by every constructor call; re-putting the same keys leaves its contents
	 * unchanged.
	 */
	private final static HashMap s_events = new HashMap();

	/**
	 * The end index for the select list, giving the first three columns.
	 */
	private static final int DOC_ATTR_OFFSET = 3;

	/**
	 * Only the first DOC_ATTR_OFFSET entries are selected, which gives "event_name, time_stamp,
	 * user_name".
	 */
	private static final String[] s_columnNames = 
	{ 
		"event_name", "time_stamp", "user_name", "string_1", "string_2", "string_3", 
		"string_4", "string_5", "id_1", "id_2", "id_5" 
	};

	public TaskAuditHistoryAdaptor()
	{
		s_events.put("dm_startedworkitem", new Integer(DM_STARTEDWORKITEM));
		s_events.put("dm_selectedworkitem", new Integer(DM_SELECTEDWORKITEM));
		s_events.put("dm_completedworkitem", new Integer(DM_COMPLETEDWORKITEM));
		s_events.put("dm_delegatedworkitem", new Integer(DM_DELEGATEDWORKITEM));
		s_events.put("dm_changedactivityinstancestate", new Integer(DM_CHANGEDACTIVITYINSTANCESTATE));
		s_events.put("dm_startworkflow", new Integer(DM_STARTWORKFLOW));
		s_events.put("dm_finishworkflow", new Integer(DM_FINISHWORKFLOW));
		s_events.put("dm_abortworkflow", new Integer(DM_ABORTWORKFLOW));
		s_events.put("dm_changestateworkflow", new Integer(DM_CHANGESTATEWORKFLOW));
		s_events.put("dm_autotransactivity", new Integer(DM_AUTOTRANSACTIVITY));
		s_events.put("dm_portselect", new Integer(DM_PORTSELECT));
		s_events.put("dm_changestateactivity", new Integer(DM_CHANGESTATEACTIVITY));
		s_events.put("dm_changestateprocess", new Integer(DM_CHANGESTATEPROCESS));
		s_events.put("dm_wf_resolve_failure", new Integer(DM_WF_RESOLVE_FAILURE));
		s_events.put("dm_wf_autodelegate_failure", new Integer(DM_WF_AUTODELEGATE_FAILURE));
		s_events.put("dm_addpackage", new Integer(DM_ADDPACKAGE));
		s_events.put("dm_removepackage", new Integer(DM_REMOVEPACKAGE));
		s_events.put("dm_addnote", new Integer(DM_ADDNOTE));
		s_events.put("dm_removenote", new Integer(DM_REMOVENOTE));
		s_events.put("dm_waitingonevent", new Integer(DM_WAITINGONEVENT));
		s_events.put("dm_signoff", new Integer(DM_SIGNOFF));
	}

	public void init(IAdaptorConfiguration config) throws AdaptorException {
		// columnNames is null until init runs, so execute must not be called before init.
		columnNames = s_columnNames;
	}

	public Document execute(IAdaptorParameter[] ps) throws AdaptorException {
		events.clear();
		parameterMap.clear();
		buildParameterList(ps);

		workflowId = (String) parameterMap.get("workflowId");

		for (Iterator it = s_events.keySet().iterator(); it.hasNext();) {
			String event = (String) it.next();
			// An event is included only when its parameter value is exactly the string "true".
			if ("true".equals(parameterMap.get(event)))
				events.put(event, s_events.get(event));
		}

		IDfSession session = null;
		IDfCollection col = null;
		try {
			session = sessionManager.getSession(docbaseName);

			final StringBuffer sb = new StringBuffer(256);
			sb.append("SELECT ");
			// Offset 0 and end 3 produce "event_name,time_stamp,user_name".
			buildAttrList(columnNames, 0, DOC_ATTR_OFFSET, sb);
			// quotes are doubled so the id stays inside the DQL string literal
			sb.append(" FROM dm_audittrail WHERE id_1='")
					.append(workflowId == null ? null : workflowId.replace("'", "''"))
					.append("' AND event_name IN (");
			// With no events enabled, the clause becomes "IN ('')", which matches no row. The event
			// names come from the fixed keys in s_events.
			buildValueList(events.keySet().iterator(), sb).append(") ORDER BY time_stamp");

			final IDfClientX cx = new DfClientX();
			final IDfQuery q = cx.getQuery();
			q.setDQL(sb.toString());
			col = q.execute(session, IDfQuery.DF_READ_QUERY);
			return getDocument(col);
		} catch (DfException err) {
			throw new AdaptorException(err);
		} finally {
			// The collection is closed inside getDocument, so only the session is released here.
			sessionManager.release(session);
		}
	}

	public void destroy() throws AdaptorException {
	}

	/**
	 * Quotes each value and separates the values with commas, for example 'a','b'; no values give
	 * ''.
	 */
	private StringBuffer buildValueList(final Iterator it, final StringBuffer sb) {
		if (it.hasNext())
			sb.append('\'').append((String) it.next()).append('\'');
		else
			sb.append("''");
		while (it.hasNext())
			sb.append(',').append('\'').append((String) it.next()).append('\'');
		return sb;
	}

	static String getRequiredProperty(Properties props, String pn)
			throws AdaptorException {
		final String prop = props.getProperty(pn);
		if (prop == null || prop.trim().length() <= 0)
			throw new AdaptorException("Required property: " + pn + " not found.");

		return prop;
	}

	private Document getDocument(IDfCollection col) throws DfException {
		final Document doc = FormsXMLUtil.newDocument();
		final Element data = XMLUtility.createElement(doc, root);

		try {
			while (col.next()) {
				Element e = XMLUtility.createElement(data, row);
				XMLUtility.createCDATAElement(e, "event_name", col.getString("event_name"));
				XMLUtility.createCDATAElement(e, "user_name", col.getString("user_name"));
				final IDfTime timeDfc = col.getTime("time_stamp");
				// Written in GMT with a numeric offset, for example 2004-08-02T11:33:24+0000.
				final String timeField = DataUtility.formatToGMTTimeZone(timeDfc.getDate(), "yyyy-MM-dd'T'HH:mm:ssZ");
				XMLUtility.createCDATAElement(e, "time_stamp", timeField);
			}
		} finally {
			// Closed in finally so the collection is released even if a row fails to convert.
			col.close();
		}
		return doc;
	}

	public boolean isCompatible(String version) {
		return true;
	}

	/**
	 * Emits attrs[offset] through attrs[end-1]; throws only when offset is past the array, while
	 * end is not checked against its length.
	 */
	private StringBuffer buildAttrList(String[] attrs, int offset, int end, StringBuffer sb) {
		if (attrs.length > offset) {
			sb.append(attrs[offset]);
			for (int i = offset + 1; i < end; i++)
				sb.append(',').append(attrs[i]);
		} else
			throw new IndexOutOfBoundsException();
		return sb;
	}

	private void buildParameterList(IAdaptorParameter[] ps) {
		for (int i = 0; i < ps.length; i++) {
			IAdaptorParameter p = ps[i];
			// A later duplicate name overwrites the earlier one.
			parameterMap.put(p.getParameterInfo().getName(), p.getObject());
		}
	}

	public void setSessionManager(IDfSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setDocbaseName(String docbaseName) {
		this.docbaseName = docbaseName;
	}
}
