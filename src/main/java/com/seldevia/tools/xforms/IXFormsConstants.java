package com.seldevia.tools.xforms;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names used in XForms documents.
 */
public interface IXFormsConstants
{
	/**
	 * Local names of the form controls: the XForms controls, repeat and case, and the custom
	 * controls of the engine configuration (table, attachment, taskattachmentlist, taskcomments,
	 * invocator).
	 */
	public static final Set<String> ALL_ELEMENT_CONTROL_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"input", "secret", "textarea", "output", "upload", "range", "trigger", "submit", "select", "select1",
			"repeat", "case",
			"table", "attachment", "taskattachmentlist", "taskcomments", "invocator")));

	/**
	 * Ids of the submissions that save the form to the repository.
	 */
	public static final Set<String> SUBMISSION_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("save")));
}
