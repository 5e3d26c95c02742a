// Stand-in for the repository's start-workflow service (com.seldevia.services.workflow.startworkflow): records a started workflow and its packages in the store.
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * A process (dm_process) lists its packages in the repeating r_package_name, r_package_type,
 * r_package_label (a required version label, empty for none) and r_package_visible (true when
 * missing). Starting a workflow saves a dm_workflow (object_name, process_id, r_runtime_state 1,
 * active) and one dmi_package per package (r_workflow_id, r_package_name, r_package_type and the
 * documents in r_component_id). No activity is run.
 */
public class StartWorkflow extends DfService implements IStartWorkflow
{
	public IStartWorkflowConfig getConfig(IDfId processId, String docbase) throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		try
		{
			IDfPersistentObject process = session.getObject(processId);
			Config config = new Config(processId, docbase);
			for (int i = 0; i < process.getValueCount("r_package_name"); i++)
			{
				Package attachment = new Package();
				attachment.name = process.getRepeatingString("r_package_name", i);
				attachment.type = process.getRepeatingString("r_package_type", i);
				if (i < process.getValueCount("r_package_label") && process.getRepeatingString("r_package_label", i).length() > 0)
				{
					attachment.label.append(process.getRepeatingString("r_package_label", i));
				}
				attachment.visible = i >= process.getValueCount("r_package_visible") || process.getRepeatingBoolean("r_package_visible", i);
				config.attachments.append(attachment);
			}
			return config;
		}
		finally
		{
			releaseSession(session);
		}
	}

	public IDfId startWorkflow(IStartWorkflowConfig startConfig) throws DfException
	{
		Config config = (Config) startConfig;
		IDfSession session = getSessionManager().getSession(config.docbase);
		try
		{
			IDfPersistentObject workflow = session.newObject("dm_workflow");
			workflow.setString("object_name", config.name);
			workflow.setString("process_id", config.processId.getId());
			workflow.setInt("r_runtime_state", 1);
			workflow.save();
			for (int i = 0; i < config.attachments.getCount(); i++)
			{
				Package attachment = (Package) config.attachments.get(i);
				IDfPersistentObject item = session.newObject("dmi_package");
				item.setString("r_workflow_id", workflow.getObjectId().getId());
				item.setString("r_package_name", attachment.name);
				item.setString("r_package_type", attachment.type);
				for (IDfId document : attachment.documents)
				{
					item.appendString("r_component_id", document.getId());
				}
				item.save();
			}
			return workflow.getObjectId();
		}
		finally
		{
			releaseSession(session);
		}
	}

	private static class Config implements IStartWorkflowConfig
	{
		private final IDfId processId;
		private final String docbase;
		private String name;
		private final IDfList attachments = new DfList();

		Config(IDfId processId, String docbase)
		{
			this.processId = processId;
			this.docbase = docbase;
		}

		public void setWorkflowName(String name)
		{
			this.name = name;
		}

		public IWorkflowTaskAttachment getAttachment(String packageName)
		{
			for (int i = 0; i < attachments.getCount(); i++)
			{
				if (((Package) attachments.get(i)).name.equals(packageName))
				{
					return (Package) attachments.get(i);
				}
			}
			return null;
		}

		public IDfList getAttachments()
		{
			return attachments;
		}
	}

	private static class Package implements IWorkflowTaskAttachment
	{
		private String name;
		private String type;
		private final IDfList label = new DfList();
		private boolean visible;
		private final List<IDfId> documents = new ArrayList<IDfId>();

		public boolean isVisible()
		{
			return visible;
		}

		public String getRequiredType()
		{
			return type;
		}

		public IDfList getRequiredLabel()
		{
			return label;
		}

		public void addDocuments(IDfList ids)
		{
			for (int i = 0; i < ids.getCount(); i++)
			{
				documents.add((IDfId) ids.get(i));
			}
		}
	}
}
