// Stand-in for the repository's forms service (com.seldevia.services.xforms): form layouts and the form of an instance.
package com.seldevia.services.xforms;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayInputStream;

public interface IWebFormTemplateService extends IDfService
{
	ByteArrayInputStream getLayoutContentFromTemplate(IDfId templateId, String docbase) throws DfException;

	IDfId getFormTemplateIdFromInstance(IDfId instanceId, String docbase) throws DfException;
}
