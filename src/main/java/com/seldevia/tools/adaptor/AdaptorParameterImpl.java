package com.seldevia.tools.adaptor;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.DateTime;

/**
 * A parameter holding text values. The typed values follow the parameter info's type: "date" and
 * "dateTime" give java.util.Date, number types and "boolean" their wrapper types, any other type
 * the text itself. Blank or unparsable text of a non-string type gives null.
 */
public class AdaptorParameterImpl implements IAdaptorParameter
{
	private IAdaptorParameterInfo parameterInfo;
	protected String[] values;

	public AdaptorParameterImpl(IAdaptorParameterInfo parameterInfo, String value)
	{
		this.parameterInfo = parameterInfo;
		// A null value gives no values at all, so getValue gives null and getObjects an empty
		// array.
		this.values = (value == null) ? new String[0] : new String[] { value };
	}

	public IAdaptorParameterInfo getParameterInfo()
	{
		return this.parameterInfo;
	}

	public String getValue()
	{
		return (this.values.length == 0) ? null : this.values[0];
	}

	public String[] getValues()
	{
		return this.values;
	}

	public Object getObject()
	{
		return convert(getValue());
	}

	public Object[] getObjects()
	{
		String[] texts = getValues();
		Object[] objects = new Object[texts.length];
		for (int i = 0; i < texts.length; i++)
		{
			objects[i] = convert(texts[i]);
		}
		return objects;
	}

	private Object convert(String text)
	{
		String type = this.parameterInfo.getType();
		// Null stays null for every type. A string parameter keeps its text untrimmed, blanks
		// included.
		if (text == null || "string".equalsIgnoreCase(type))
		{
			return text;
		}
		if (text.trim().length() == 0)
		{
			return null;
		}
		try
		{
			if ("date".equalsIgnoreCase(type))
			{
				return new Date(text.trim()).toDate();
			}
			if ("dateTime".equalsIgnoreCase(type))
			{
				return new DateTime(text.trim()).toDate();
			}
			if ("int".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type))
			{
				return Integer.valueOf(text.trim());
			}
			if ("long".equalsIgnoreCase(type))
			{
				return Long.valueOf(text.trim());
			}
			if ("float".equalsIgnoreCase(type))
			{
				return Float.valueOf(text.trim());
			}
			if ("double".equalsIgnoreCase(type))
			{
				return Double.valueOf(text.trim());
			}
			if ("boolean".equalsIgnoreCase(type))
			{
				// Boolean.valueOf never fails: only "true", in any case, gives true, so "yes"
				// gives false.
				return Boolean.valueOf(text.trim());
			}
		}
		catch (Exception e)
		{
			// Text the type cannot parse, e.g. "12.5" for int, gives null instead of an exception.
			return null;
		}
		// Any other type keeps the text exactly as given, untrimmed.
		return text;
	}
}
