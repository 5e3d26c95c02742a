/*
 * Starts a docbase workflow after a form is processed, taking the process template either by id or
 * by name and folder from the init parameters. execute opens a session from the context, resolves
 * the template through getWorkflowId and builds a start configuration from the start-workflow
 * service. When the context carries a form instance, execute skips the start if a workflow of the
 * same template still in one of the queried states holds that instance; otherwise it puts the
 * instance into a package. The configuration is then started, and the session is released in the
 * finally block.
 */
package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfVersionLabels;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;
import com.seldevia.services.workflow.startworkflow.IStartWorkflow;
import com.seldevia.services.workflow.startworkflow.IStartWorkflowConfig;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;

public class StartWorkflowPostProcessor implements IDocbaseDocumentProcessor
{

    /**
     * Init parameter keys read by init; in getWorkflowId a non-empty workflowTemplateId takes
     * precedence over the name and location pair.
     */
    private static String WF_NAME = "workflowTemplateName";

    private static String WF_LOCATION = "workflowTemplateLocation";

    private static String WF_ID = "workflowTemplateId";

    private static String WF_PACKAGE_NAME = "workflowPackageName";

    private String workflowId;

    private String workflowName;

    private String workflowLocation;

    /**
     * Optional name of the package to fill; when it is unset or not found, a package is chosen by
     * type and label instead.
     */
    private String workflowPackageName;

    public void init(IAdaptorConfiguration conf) throws AdaptorException
    {
        Properties props = conf.getInitParams();
        workflowId = props.getProperty(WF_ID);
        workflowName = props.getProperty(WF_NAME);
        workflowLocation = props.getProperty(WF_LOCATION);
        workflowPackageName = props.getProperty(WF_PACKAGE_NAME);
        if ((workflowId == null || workflowId.length() == 0)
                && workflowName != null && workflowName.length() == 0
                && workflowLocation != null && workflowLocation.length() == 0)
        {
            throw new AdaptorException("Some required init parameter is not set");
        }
    }

    public Document execute(Document formData, DocbaseXFormsContext context)
            throws AdaptorException
    {
        IDfSessionManager sessionManager = context.getSessionManager();
        String docbaseName = context.getDocbaseName();
        IDfSession session = null;
        try
        {
            session = sessionManager.getSession(docbaseName);
            // This local variable shadows the configured id string, so from here workflowId is the
            // resolved template id. A missing template ends with an AdaptorException before any
            // service is created.
            IDfId workflowId = getWorkflowId(session);
            IDfSysObject workflow = (IDfSysObject) session.getObject(workflowId);
            IStartWorkflow startWorkflow = (IStartWorkflow) DfClient.getLocalClient().newService(
                    IStartWorkflow.class.getName(), sessionManager);
            IStartWorkflowConfig startWorkflowConfig = startWorkflow.getConfig(
                    workflowId, docbaseName);

            // The new workflow is named after the template object.
            startWorkflowConfig.setWorkflowName(workflow.getObjectName());

            IDfId documentItem = context.getInstanceId();
            // if there is form instance created
            if (documentItem != null && !documentItem.isNull()
                    && documentItem.isObjectId())
            {
                // a workflow instance is in dormant, active or paused state
                if (doesWorkflowInstanceExist(session, workflowId, documentItem))
                {
                    DfLogger
                            .warn(
                                    this,
                                    "StartWorkflowPostProcessor will not start a workflow because there is a workflow instance with this form instance of the same workflow is in dormant, active or paused state.",
                                    null, null);
                    // Returning here skips startWorkflow, and the finally block still releases the
                    // session.
                    return formData;
                }

                attachFormInstanceAsPackage(session, documentItem,
                        startWorkflowConfig);
            }
            // Attachments added above travel inside startWorkflowConfig, so they must be set
            // before this call.
            startWorkflow.startWorkflow(startWorkflowConfig);
        } catch (DfException dfe)
        {
            throw new AdaptorException(dfe);
        } finally
        {
            if (session != null)
            {
                sessionManager.release(session);
            }
        }
        return formData;
    }

    public void destroy() throws AdaptorException
    {
    }

    /**
     * Reports whether any package of a workflow built from the given template lists the form
     * instance as a component while that workflow's runtime state is one of those in the query.
     * One returned row is enough for true, and the collection is closed in the finally block even
     * if next throws.
     */
    private boolean doesWorkflowInstanceExist(IDfSession session,
            IDfId docbaseWorkflowId, IDfId formInstanceObjectId)
            throws DfException
    {
        StringBuilder dql = new StringBuilder();
        dql.append("select w.r_object_id from dmi_package p, dm_workflow w where ");
        dql.append("any p.r_component_id = '");
        dql.append(formInstanceObjectId.getId());
        dql.append("' and w.r_runtime_state in (0, 1, 3) and ");
        dql.append(" p.r_workflow_id = w.r_object_id and w.process_id='");
        dql.append(docbaseWorkflowId.getId());
        dql.append("'");
        IDfQuery query = new DfQuery();
        query.setDQL(dql.toString());

        IDfCollection collection = null;
        try
        {
            collection = query.execute(session,
                    IDfQuery.DF_READ_QUERY);
            if (collection.next())
                return true;
            return false;
        } finally
        {
            if (collection != null)
                collection.close();
        }

    }

    /**
     * Uses the configured id directly when it is non-empty; otherwise it qualifies dm_process by
     * object name inside the configured folder, with quotes escaped by DfUtil. A null or
     * null-valued result raises an AdaptorException whose text names whatever was configured. For
     * example, with no id, name Approval and location /Templates, the message ends: the workflow
     * "Approval" under folder[/Templates] doesn't exist!
     */
    private IDfId getWorkflowId(IDfSession session) throws DfException,
            AdaptorException
    {
        IDfId id = null;
        if (workflowId != null && workflowId.length() > 0)
        {
            id = new DfId(workflowId);
        } else
        {
            StringBuilder query = new StringBuilder();
            query.append("dm_process where object_name='");
            query.append(DfUtil.escapeQuotedString(workflowName));
            query.append("' and ");
            query.append("folder('");
            query
                    .append(DfUtil.escapeQuotedString(workflowLocation));
            query.append("')");
            id = session.getIdByQualification(query.toString());
        }
        if (id == null || id.isNull())
        {
            StringBuilder message = new StringBuilder();
            message
                    .append("StartWorkflowPostProcessor will not start a workflow because the workflow ");
            if (workflowId != null)
            {
                message.append((workflowId != null ? workflowId : "")).append(
                        " ");
            }
            if (workflowName != null && workflowName.length() > 0)
            {
                message.append("\"").append(workflowName).append("\"");
            }
            if (workflowLocation != null && workflowLocation.length() > 0)
            {
                message.append(" under folder[").append(workflowLocation)
                        .append("]");
            }
            message.append(" doesn't exist!");
            throw new AdaptorException(message.toString());
        }

        return id;
    }

    /**
     * Chooses one package of the start configuration and adds the form instance to it. A
     * configured package name that the configuration knows wins outright; otherwise the visible
     * packages are scanned for those whose label and type requirements the instance meets.
     */
    @SuppressWarnings("unchecked")
    private void attachFormInstanceAsPackage(IDfSession session,
            IDfId formInstanceId, IStartWorkflowConfig startWorkflowConfig)
            throws DfException
    {
        IDfPersistentObject formInstanceObject = session
                .getObject(formInstanceId);
        IDfType type = formInstanceObject.getType();
        IDfVersionLabels versionLabels = null;
        // -1 marks an object that is not a sysobject: the label loop below then never runs, so any
        // package that requires a label is rejected for it.
        int versionLabelCount = -1;
        if (formInstanceObject instanceof IDfSysObject)
        {
            versionLabels = ((IDfSysObject) formInstanceObject)
                    .getVersionLabels();
            versionLabelCount = versionLabels.getVersionLabelCount();
        }
        IWorkflowTaskAttachment ideallyMatchingAttachment = null;
        List interestedAttachments = new Vector();
        if (workflowPackageName != null && workflowPackageName.length() > 0)
        {
            ideallyMatchingAttachment = startWorkflowConfig
                    .getAttachment(workflowPackageName);
        }
        if (ideallyMatchingAttachment == null)
        {
            IDfList attachments = startWorkflowConfig.getAttachments();
            int attachmentCount = attachments.getCount();

            for (int i = 0; i < attachmentCount; i++)
            {
                IWorkflowTaskAttachment attachment = (IWorkflowTaskAttachment) attachments
                        .get(i);
                if (!attachment.isVisible())
                {
                    continue;
                }
                String requiredType = attachment.getRequiredType();
                String requredLabel = null;
                // Only the first required label is checked; a missing or empty one accepts any
                // object.
                IDfList labels = attachment.getRequiredLabel();
                if (labels != null && labels.getCount() > 0)
                {
                    requredLabel = (String) labels.get(0);
                }
                boolean meetLabelRequirement = false;
                if (requredLabel == null || requredLabel.length() == 0)
                {
                    meetLabelRequirement = true;
                } else
                {
                    for (int j = 0; j < versionLabelCount; j++)
                    {
                        if (requredLabel.equals(versionLabels
                                .getVersionLabel(j)))
                        {
                            meetLabelRequirement = true;
                            break;
                        }
                    }
                }
                if (meetLabelRequirement)
                {
                    // An exact type match ends the search and is used; otherwise the first subtype
                    // match collected is used.
                    if (type.getName().equals(requiredType))
                    {
                        ideallyMatchingAttachment = attachment;
                        break;
                    } else if (type.isSubTypeOf(requiredType))
                    {
                        interestedAttachments.add(attachment);
                    }
                }
            }
        }

        // Example: if visible packages require a supertype and then the exact type, the exact-type
        // package is picked. If only two subtype-compatible packages exist, the first one listed
        // is used.
        if (ideallyMatchingAttachment == null
                && interestedAttachments.size() > 0)
        {
            ideallyMatchingAttachment = (IWorkflowTaskAttachment) interestedAttachments
                    .get(0);
        }

        if (ideallyMatchingAttachment != null)
        {
            IDfList list = new DfList();
            list.appendId(formInstanceId);
            ideallyMatchingAttachment.addDocuments(list);
        } else
        {
            // A missing package is only logged, so execute still starts the workflow without the
            // form attached.
            DfLogger
                    .warn(this,
                            "Unable to find a matching package in the specified workflow",
                            null, null);
        }
    }

}
