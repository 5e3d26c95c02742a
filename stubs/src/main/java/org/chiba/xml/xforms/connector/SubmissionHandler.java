// Stand-in for the XForms engine (org.chiba): a connector that submits instance data.
package org.chiba.xml.xforms.connector;

import java.util.Map;

import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Node;

public interface SubmissionHandler
{
	/**
	 * Submits the given instance data (a Document) for the submission; returns the response, if
	 * any.
	 */
	Map submit(Submission submission, Node instance) throws XFormsException;
}
