// Stand-in for the XForms engine (org.chiba): writes instance data as XML.
package org.chiba.xml.xforms.connector.serializer;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Node;

public class XMLSerializer
{
	public void serialize(Submission submission, Node node, OutputStream stream) throws XFormsException
	{
		try
		{
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, submission.getEncoding());
			transformer.setOutputProperty(OutputKeys.INDENT, "true".equals(submission.getXFormsAttribute("indent")) ? "yes" : "no");
			transformer.transform(new DOMSource(node), new StreamResult(stream));
		}
		catch (Exception e)
		{
			throw new XFormsException("Unable to serialize the instance: " + e.getMessage(), e);
		}
	}
}
