// Stand-in for the repository's forms service (com.seldevia.services.xforms): reads layouts and instance relations from the store.
package com.seldevia.services.xforms;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.xforms.docbase.IDctmForm;

import java.io.ByteArrayInputStream;

public class WebFormTemplateService extends DfService implements IWebFormTemplateService
{
	/** The content of the form's layout, or null when it has none. */
	public ByteArrayInputStream getLayoutContentFromTemplate(IDfId templateId, String docbase) throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		try
		{
			IDfId layoutId = ((IDctmForm) session.getObject(templateId)).getFormLayoutId();
			return layoutId == null ? null : ((IDfSysObject) session.getObject(layoutId)).getContent();
		}
		finally
		{
			releaseSession(session);
		}
	}

	/** The form the instance is related to by dm_xfm_instance_form, or null. */
	public IDfId getFormTemplateIdFromInstance(IDfId instanceId, String docbase) throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		IDfCollection relations = null;
		try
		{
			relations = session.getObject(instanceId).getChildRelatives("dm_xfm_instance_form");
			return relations.next() ? relations.getId("child_id") : null;
		}
		finally
		{
			if (relations != null)
			{
				relations.close();
			}
			releaseSession(session);
		}
	}
}
