package com.seldevia.xforms.engine.datasource;

/**
 * Declared input of a data source adaptor: its name, type name (a key of ParameterInfoImpl.types)
 * and whether it is required. Two infos with the same name, type and flag are equal.
 */
public interface ParameterInfo
{
	public String getName();

	/**
	 * getObject looks this name up in ParameterInfoImpl.types, whose keys are all lower case.
	 */
	public String getType();

	public boolean isRequired();
}
