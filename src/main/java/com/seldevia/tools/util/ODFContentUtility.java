package com.seldevia.tools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XForms data embedded in an ODF document.
 */
public final class ODFContentUtility
{
	private static final String XFORMS_NAMESPACE = "http://www.w3.org/2002/xforms";

	private ODFContentUtility()
	{
	}

	/**
	 * The data of instance instanceId of model modelId in the content.xml of the ODF file, as a
	 * document of its own; null when the model or the instance is missing.
	 */
	public static ByteArrayInputStream getXMLInstance(ByteArrayOutputStream odf, String modelId, String instanceId) throws Exception
	{
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(odf.toByteArray()));
		ZipEntry entry;
		// Skips the entries before content.xml; an archive without one gives null.
		while ((entry = zip.getNextEntry()) != null && !"content.xml".equals(entry.getName()))
		{
		}
		if (entry == null)
		{
			return null;
		}
		// The zip stream is positioned at the data of content.xml, so only that entry is parsed.
		Document content = DOMUtility.loadDocument(zip);
		for (Element model : DOMUtility.getElementsById(content, modelId))
		{
			// getElementsById matches any element with that id, so only xforms:model elements are
			// kept.
			if (!XFORMS_NAMESPACE.equals(model.getNamespaceURI()) || !"model".equals(model.getLocalName()))
			{
				continue;
			}
			for (Element instance : DOMUtility.getChildren(model, XFORMS_NAMESPACE, "instance"))
			{
				// The instance id is accepted either without namespace or in the XForms namespace.
				if (instanceId.equals(instance.getAttribute("id")) || instanceId.equals(instance.getAttributeNS(XFORMS_NAMESPACE, "id")))
				{
					// The first element child is the data; text and comments before it are
					// skipped. An instance with no element child moves the search on to the next
					// instance or model.
					for (Node data = instance.getFirstChild(); data != null; data = data.getNextSibling())
					{
						if (data instanceof Element)
						{
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							DOMUtility.serialize(out, data);
							return StringUtility.getInputStream(out);
						}
					}
				}
			}
		}
		return null;
	}
}
