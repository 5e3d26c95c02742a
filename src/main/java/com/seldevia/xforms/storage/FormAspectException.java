package com.seldevia.xforms.storage;

import com.seldevia.fc.common.DfException;

import java.util.Map;

/**
 * Raised when form content is stored on an object that lacks an aspect the form needs. The
 * message id tells the case ("FORM_E_ASPECT_NOT_ATTACHED" when the form aspect is missing); the
 * map takes "aspect.attribute" names to the instance paths whose values they receive.
 */
public class FormAspectException extends DfException
{
	private static final long serialVersionUID = 1L;

	public static final String FORM_E_ASPECT_NOT_ATTACHED = "FORM_E_ASPECT_NOT_ATTACHED";

	private Map<String, String> aspectAttrMap;

	public FormAspectException(String messageId, String message, Map<String, String> aspectAttrMap)
	{
		super(messageId, message);
		// The map is stored as passed, not copied, so later changes made by the caller show
		// through getAspectAttrMap.
		this.aspectAttrMap = aspectAttrMap;
	}

	public Map<String, String> getAspectAttrMap()
	{
		return this.aspectAttrMap;
	}
}
