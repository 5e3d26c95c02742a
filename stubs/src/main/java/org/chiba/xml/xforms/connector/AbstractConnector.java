// Stand-in for the XForms engine (org.chiba): base of connectors, with serializers registered per scheme and method.
package org.chiba.xml.xforms.connector;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.connector.serializer.XMLSerializer;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Node;

public abstract class AbstractConnector
{
	private List<Object[]> serializers = new ArrayList<Object[]>();

	/**
	 * Registers a serializer for the scheme and method; the mediatype "*" matches any.
	 */
	public void registerSerializer(String scheme, String method, String mediatype, XMLSerializer serializer)
	{
		this.serializers.add(new Object[] { scheme, method, mediatype, serializer });
	}

	public void serialize(Submission submission, Node node, OutputStream stream) throws XFormsException
	{
		String scheme = submission.getScheme();
		String method = submission.getMethod();
		String mediatype = submission.getMediatype();
		for (Object[] entry : this.serializers)
		{
			if (entry[0].equals(scheme) && ((String) entry[1]).equalsIgnoreCase(method)
					&& ("*".equals(entry[2]) || entry[2].equals(mediatype)))
			{
				((XMLSerializer) entry[3]).serialize(submission, node, stream);
				return;
			}
		}
		throw new XFormsException("No serializer for scheme '" + scheme + "' and method '" + method + "'");
	}
}
