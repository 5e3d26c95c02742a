/*
 * Holds the declaration of one adaptor input, with a shared lookup from type names to Java
 * classes. cloneParameterInfo converts the adaptor-side IAdaptorParameterInfo into this form, so a
 * type "Integer" finds the key "integer".
 */
package com.seldevia.xforms.engine.datasource;

import com.seldevia.tools.adaptor.IAdaptorParameterInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ParameterInfoImpl implements ParameterInfo
{
	/**
	 * The Java class of each type name; every class has a public String constructor.
	 */
	public static final Map<String, Class<?>> types = new HashMap<String, Class<?>>();

	static
	{
		types.put("string", String.class);
		types.put("boolean", Boolean.class);
		types.put("int", Integer.class);
		types.put("integer", Integer.class);
		types.put("long", Long.class);
		types.put("short", Short.class);
		types.put("float", Float.class);
		types.put("double", Double.class);
		types.put("decimal", BigDecimal.class);
	}

	private String name;
	private String type;
	private boolean required;

	public ParameterInfoImpl(String name, String type, boolean required)
	{
		this.name = name;
		this.type = type;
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

	/**
	 * The type name is lower-cased so that it matches the keys of types.
	 */
	public static ParameterInfo cloneParameterInfo(IAdaptorParameterInfo info)
	{
		return new ParameterInfoImpl(info.getName(), info.getType() == null ? null : info.getType().toLowerCase(), info.isRequired());
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ParameterInfo))
		{
			return false;
		}
		ParameterInfo info = (ParameterInfo) obj;
		// A null name or type compares as the text "null", so two nulls match; the required flag
		// must also agree.
		return String.valueOf(this.name).equals(String.valueOf(info.getName())) && String.valueOf(this.type).equals(String.valueOf(info.getType()))
			&& this.required == info.isRequired();
	}

	public int hashCode()
	{
		// The required flag is left out, so infos that are equal still share a hash; e.g. name
		// "id" and type "int" hash to "id".hashCode()*31 + "int".hashCode().
		return String.valueOf(this.name).hashCode() * 31 + String.valueOf(this.type).hashCode();
	}

	public String toString()
	{
		// E.g. name "count", type "int", required gives "count:int (required)".
		return this.name + ":" + this.type + (this.required ? " (required)" : "");
	}
}
