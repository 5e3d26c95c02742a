package com.seldevia.tools.datamodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Data type names.
 */
public interface IDataConstants
{
	/**
	 * The XML Schema number types.
	 */
	public static final List<String> NUMBER_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(
			"decimal", "integer", "int", "long", "short", "byte", "float", "double",
			"nonNegativeInteger", "nonPositiveInteger", "negativeInteger", "positiveInteger",
			"unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte"));
}
