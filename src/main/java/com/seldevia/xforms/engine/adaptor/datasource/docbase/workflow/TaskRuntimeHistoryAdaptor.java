/*
 * Builds an XML history of one workflow's work items from the repository. execute reads the
 * workflowId parameter, opens a session from the injected session manager, loads the workflow and
 * its process, and fills actIdToNameMap with each activity definition id mapped to its activity
 * name. It then runs a read query over dmi_workitem for that workflow. getDocument turns each
 * result row into an item element, using getEventName, getTargetName and getPerformerName to
 * derive three of its four fields. setSessionManager and setDocbaseName must be called before
 * execute, and the session is released whether or not the query succeeds.
 */
package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.tools.util.XMLUtility;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This adaptor returns the runtime history of a workflow: one XML record for each
 * work item of the workflow given by the workflowId input parameter.
 * 
 */
public class TaskRuntimeHistoryAdaptor
        implements
            IDataSourceAdaptor,
            IDocbaseAdaptor {

    /**
     * Names of the XML root element and of the element written for each work item.
     */
    private String root = "taskruntimehistory_info";
    private String row = "item";

    /**
     * Set by execute from the workflowId parameter; if a call passes no such parameter, the value
     * from the previous call (or null) is used.
     */
    private String workflowId = null;

    protected String docbaseName = null;
    protected IDfSessionManager sessionManager = null;

    /**
     * Maps activity definition id strings to activity names for getTargetName. Each execute adds
     * entries and none are removed, so ids from earlier workflows remain.
     */
    protected HashMap actIdToNameMap = new HashMap();

    protected String[] m_columnNames;
    /**
     * The first four default names are fields built in getDocument rather than repository
     * attributes, so the query selects only the names from index 4 on.
     */
    private static final int DOC_ATTR_OFFSET = 4;
    private static final String[] DEFAULT_COLUMN_NAMES = new String[]{"eventName",
            "targetName", "performerName", "date", "r_act_def_id", "r_auto_method_id",
            "r_creation_date", "r_ext_performer", "r_object_id", "r_performer_name",
            "r_runtime_state"};

    /**
     * Uses the default column names.
     * 
     * @throws AdaptorException
     * 
     */
    public void init(IAdaptorConfiguration config) throws AdaptorException {
        // The configuration is not read; the column list is always the fixed default.
        m_columnNames = DEFAULT_COLUMN_NAMES;
    }

    public Document execute(IAdaptorParameter[] parameters) throws AdaptorException {
        // Only a parameter named exactly workflowId is taken; if it occurs more than once, the
        // last one wins.
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].getParameterInfo().getName().equals("workflowId")) {
                workflowId = (String) parameters[i].getObject();
            }
        }

        Document doc = null;
        IDfSession fetchSession = null;
        IDfQuery query = null;
        try {
            fetchSession = sessionManager.getSession(docbaseName);

            // Get workflow information.
            IDfWorkflow theWorkflow = (IDfWorkflow) fetchSession.getObject(new DfId(
                    workflowId));
            // The process is loaded because work items carry only an activity definition id, and
            // the process is where ids are paired with activity names.
            String processId = theWorkflow.getProcessId().toString();
            IDfProcess theProcess = (IDfProcess) fetchSession.getObject(new DfId(processId));
            // For each activity in the process, get the activity's name and
            // add it to actIdToNameMap.
            int actCount = theProcess.getActivityCount();
            for (int i = 0; i < actCount; i++) {
                actIdToNameMap.put(theProcess.getActivityDefId(i).getId(), theProcess
                        .getActivityName(i));
            }

            StringBuffer sb = new StringBuffer(256);
            sb.append("SELECT ");
            // With the defaults this appends
            // r_act_def_id,r_auto_method_id,r_creation_date,r_ext_performer,r_object_id,r_performer_name,r_runtime_state.
            buildAttrList(m_columnNames, DOC_ATTR_OFFSET/*skip the generated columns*/,
                    m_columnNames.length, sb);
            // The id passes through DfUtil.escapeQuotedString before it is placed inside the
            // quoted literal of the DQL.
            sb.append(" FROM dmi_workitem WHERE r_workflow_id='").append(
                    DfUtil.escapeQuotedString(workflowId)).append('\'');

            query = new DfClientX().getQuery();
            query.setDQL(sb.toString());
            doc = getDocument(query.execute(fetchSession, IDfQuery.DF_READ_QUERY));
        } catch (DfException e) {
            throw new AdaptorException(e);
        } finally {
            // Runs on success and on failure; by then getDocument has already read and closed the
            // collection, so the session is no longer needed.
            sessionManager.release(fetchSession);
        }
        return doc;
    }

    public void destroy() throws AdaptorException {
    }

    /**
     * Returns the property unchanged, leading and trailing spaces included, and throws an
     * AdaptorException naming the property when it is missing or whitespace only; for example '  x
     * ' is returned as '  x ', while '   ' throws.
     */
    static String getRequiredProperty(Properties p, String name) throws AdaptorException {
        String v = p.getProperty(name);
        if (v == null || v.trim().length() <= 0) {
            throw new AdaptorException("Required property: " + name + " not found.");
        } else {
            return v;
        }
    }

    /**
     * Reads the whole collection into a new document whose root element is named by root, one row
     * element per work item.
     */
    private Document getDocument(IDfCollection collection) throws DfException {
        // Start Root XML Doc
        Document doc = FormsXMLUtil.newDocument();
        // Create root element.
        Element rootEl = XMLUtility.createElement(doc, root);
        try {
            // Create each row element.
            collection.getAttrCount();
            // Each row yields one item element with eventName, targetName, performerName and date
            // children in that order; with no rows the root element is left empty.
            while (collection.next()) {
                Element rowEl = XMLUtility.createElement(rootEl, row);
                XMLUtility.createCDATAElement(rowEl, "eventName", getEventName(collection));
                XMLUtility.createCDATAElement(rowEl, "targetName", getTargetName(collection));
                XMLUtility.createCDATAElement(rowEl, "performerName",
                        getPerformerName(collection));
                // r_creation_date is written in GMT with a numeric zone offset appended by the Z
                // pattern letter.
                XMLUtility.createCDATAElement(rowEl, "date", DataUtility
                        .formatToGMTTimeZone(collection.getTime("r_creation_date")
                                .getDate(), "yyyy-MM-dd'T'HH:mm:ssZ"));
            }
        } finally {
            // Closing in finally frees the collection even when a getter throws part way through
            // the rows.
            collection.close();
        }
        return doc;
    }

    // appends attributes from offset up to end as a comma-separated list
    private StringBuffer buildAttrList(String[] attributes, int offset, int end,
            StringBuffer sb) {
        // Precondition: offset must be a valid index, otherwise an IndexOutOfBoundsException is
        // thrown before anything is appended; end is not checked against the array length.
        if (attributes.length > offset) {
            sb.append(attributes[offset]);
            for (int i = offset + 1; i < end; i++) {
                sb.append(',').append(attributes[i]);
            }
            return sb;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * @param sessionManager
     *            The sessionManager to set.
     */
    public void setSessionManager(IDfSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * @param docbaseName
     *            The docbaseName to set.
     */
    public void setDocbaseName(String docbaseName) {
        this.docbaseName = docbaseName;
    }

    /**
     * Maps r_runtime_state 0 to 6 to a label, and any other value yields the empty string; for
     * example state 4 gives 'Ready (workflow Paused):'.
     */
    private String getEventName(IDfCollection queryResult) throws DfException {
        int state = queryResult.getInt("r_runtime_state");
        String eventName = null;
        final String READY = "Ready:";
        final String ACQUIRED = "Acquired:";
        final String FINISHED = "Finished:";
        final String PAUSED = "Paused:";
        final String READY_WF_PAUSED = "Ready (workflow Paused):";
        final String ACQUIRED_WF_PAUSED = "Acquired (workflow Paused):";
        final String PAUSED_WF_PAUSED = "Paused (workflow Paused):";

        switch (state) {
            case 0 :
                eventName = READY;
                break;
            case 1 :
                eventName = ACQUIRED;
                break;
            case 2 :
                eventName = FINISHED;
                break;
            case 3 :
                eventName = PAUSED;
                break;
            case 4 :
                eventName = READY_WF_PAUSED;
                break;
            case 5 :
                eventName = ACQUIRED_WF_PAUSED;
                break;
            case 6 :

                eventName = PAUSED_WF_PAUSED;
                break;
            default :
                // Do nothing.
        }

        return (eventName == null) ? "" : eventName;
    }

    /**
     * Looks up the activity name collected in execute; an id not in the map yields the empty
     * string rather than null.
     */
    private String getTargetName(IDfCollection queryResult) throws DfException {
        String actDefId = queryResult.getString("r_act_def_id");
        String aTargetName = (String) actIdToNameMap.get(actDefId);

        if (aTargetName == null) {
            aTargetName = "";
        }

        return aTargetName;
    }

    /**
     * Prefers the external performer when it is non-empty and otherwise falls back to
     * r_performer_name, so an empty r_ext_performer gives the performer name.
     */
    private String getPerformerName(IDfCollection queryResult) throws DfException {
        String extPerformer = queryResult.getString("r_ext_performer");
        return (extPerformer != null && extPerformer.length() > 0) ? queryResult
                .getString("r_ext_performer") : queryResult.getString("r_performer_name");
    }
}
