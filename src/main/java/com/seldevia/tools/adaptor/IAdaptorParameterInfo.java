package com.seldevia.tools.adaptor;

/**
 * Declared input of an adaptor: its name, type name (such as "string" or "date") and whether it
 * is required.
 */
public interface IAdaptorParameterInfo
{
	public String getName();

	public String getType();

	/**
	 * Whether the adaptor needs this input to be supplied.
	 */
	public boolean isRequired();
}
