// Stand-in for the repository's forms service (com.seldevia.services.xforms): form and instance content.
package com.seldevia.services.xforms;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.context.ExternalContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.w3c.dom.Document;

public interface IFormService extends IDfService
{
	InputStream getFormContentPerInstance(Document instance, IDfId templateId, ExternalContext context, Locale locale, boolean fallbackToEnglish, String docbase)
		throws DfException;

	InputStream getInstanceContent(IDfId instanceId, IDfId templateId, boolean isNew, String docbase) throws DfException;

	void updateFormInstanceContent(IDfId instanceId, IDfId templateId, ByteArrayOutputStream content, String docbase) throws DfException;
}
