package com.seldevia.tools.adaptor;

/**
 * An input value handed to an adaptor, as text and converted to the type of its parameter info.
 */
public interface IAdaptorParameter
{
	/**
	 * Gives the declared name, type and required flag this value belongs to.
	 */
	public IAdaptorParameterInfo getParameterInfo();

	public String getValue();

	public String[] getValues();

	public Object getObject();

	public Object[] getObjects();
}
