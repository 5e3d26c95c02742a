package com.seldevia.tools.adaptor;

import java.io.Serializable;

/**
 * Describes one parameter: its name, a type name as AdaptorParameterImpl compares it, and whether
 * the parameter is required.
 */
public class AdaptorParameterInfoImpl implements IAdaptorParameterInfo, Serializable
{
	private String name;
	private String type;
	private boolean required;

	public AdaptorParameterInfoImpl(String name, String type, boolean required)
	{
		this.name = name;
		// Callers compare the type with strings, so a missing type reads as "string".
		this.type = (type == null) ? "string" : type;
		this.required = required;
	}

	public String getName()
	{
		return this.name;
	}

	public String getType()
	{
		return this.type;
	}

	public boolean isRequired()
	{
		return this.required;
	}
}
