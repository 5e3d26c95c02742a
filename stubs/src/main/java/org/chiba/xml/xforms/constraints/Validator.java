// Stand-in for the XForms engine (org.chiba): checks the datatype and constraint of a model item.
package org.chiba.xml.xforms.constraints;

import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;

public class Validator
{
	/**
	 * Sets the item valid when its value fits its datatype and its constraint holds. An empty
	 * value fits every datatype.
	 */
	public void validate(ModelItem item) throws XFormsException
	{
		boolean valid = isValidValue(item.getDatatype(), item.getValue());
		String constraint = item.getProperty("constraint");
		if (valid && constraint != null)
		{
			valid = item.evaluateBoolean(constraint);
		}
		item.setValid(valid);
	}

	protected boolean isValidValue(String datatype, String value)
	{
		if (value == null || value.length() == 0)
		{
			return true;
		}
		value = value.trim();
		if ("boolean".equals(datatype))
		{
			return value.matches("true|false|1|0");
		}
		if ("decimal".equals(datatype) || "double".equals(datatype) || "float".equals(datatype))
		{
			return value.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|NaN|-?INF");
		}
		if (datatype.endsWith("nteger") || "int".equals(datatype) || "long".equals(datatype) || "short".equals(datatype) || "byte".equals(datatype))
		{
			return value.matches("[+-]?\\d+");
		}
		if ("date".equals(datatype))
		{
			return "nulldate".equals(value) || value.matches("-?\\d{4,}-\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?");
		}
		if ("dateTime".equals(datatype))
		{
			return "nulldate".equals(value) || value.matches("-?\\d{4,}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
		}
		if ("time".equals(datatype))
		{
			return value.matches("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?");
		}
		return true;
	}
}
