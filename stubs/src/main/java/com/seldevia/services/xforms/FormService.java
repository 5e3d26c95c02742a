// Stand-in for the repository's forms service (com.seldevia.services.xforms): reads form and instance content from the store and saves posted instances.
package com.seldevia.services.xforms;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.context.ExternalContext;
import com.seldevia.xforms.docbase.IDctmForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormService extends DfService implements IFormService
{
	private static final String XFORMS = "http://www.w3.org/2002/xforms";

	private static final String DMXFM = "http://www.seldevia.com/schemas/xforms";

	/**
	 * The form's content with the instance as the content of its first xforms:instance, and its
	 * first xforms:model naming the form's schema (dmxfm:schemaId="docbase:id"). The context,
	 * locale and fallback are not used.
	 */
	public InputStream getFormContentPerInstance(Document instance, IDfId templateId, ExternalContext context, Locale locale, boolean fallbackToEnglish, String docbase)
		throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		try
		{
			IDctmForm form = (IDctmForm) session.getObject(templateId);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document template = factory.newDocumentBuilder().parse(form.getContent());
			NodeList instances = template.getElementsByTagNameNS(XFORMS, "instance");
			if (instance != null && instances.getLength() > 0)
			{
				Node target = instances.item(0);
				while (target.hasChildNodes())
				{
					target.removeChild(target.getFirstChild());
				}
				target.appendChild(template.importNode(instance.getDocumentElement(), true));
			}
			NodeList models = template.getElementsByTagNameNS(XFORMS, "model");
			IDfId schemaId = form.getSchemaId();
			if (schemaId != null && models.getLength() > 0)
			{
				((Element) models.item(0)).setAttributeNS(DMXFM, "dmxfm:schemaId", "docbase:" + schemaId.getId());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(template), new StreamResult(out));
			return new ByteArrayInputStream(out.toByteArray());
		}
		catch (DfException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DfException("Cannot read form " + templateId, e);
		}
		finally
		{
			releaseSession(session);
		}
	}

	/** The instance's content; for a new instance the content of the form's default instance. */
	public InputStream getInstanceContent(IDfId instanceId, IDfId templateId, boolean isNew, String docbase) throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		try
		{
			IDfId contentId = isNew ? ((IDctmForm) session.getObject(templateId)).getDefaultInstanceId() : instanceId;
			if (contentId == null)
			{
				throw new DfException("Form " + templateId + " has no default instance");
			}
			return ((IDfSysObject) session.getObject(contentId)).getContent();
		}
		finally
		{
			releaseSession(session);
		}
	}

	/** Saves the content as the instance object's xml content. */
	public void updateFormInstanceContent(IDfId instanceId, IDfId templateId, ByteArrayOutputStream content, String docbase) throws DfException
	{
		IDfSession session = getSessionManager().getSession(docbase);
		try
		{
			IDfSysObject instance = (IDfSysObject) session.getObject(instanceId);
			instance.setContentType("xml");
			instance.setContent(content);
			instance.save();
		}
		finally
		{
			releaseSession(session);
		}
	}
}
