/*
 * Formats numeric control values for XSL output: isNumberControl checks a data type against the
 * shared number-type list, and formatValue passes the value to NumberUtility only when some
 * display option is set.
 */
package com.seldevia.xforms.engine.xslt;

import com.seldevia.tools.datamodel.IDataConstants;
import com.seldevia.tools.util.NumberUtility;

public class NumberFormatterRenderer {

	/**
	 * This method is called in XSL file.
	 */
	public static boolean isNumberControl(String dataType)
	{
		return IDataConstants.NUMBER_TYPE_LIST.contains(dataType);
	}
	
    /**
     * This method is called in XSL file.
     */
	public static String formatValue(String orignalNumber, String pDataType, String pPrefixTag, String pThousandSeparatorTag, 
			String pDecimalSeparatorTag, String pSuffixTag, String pPrecisionTag)
	{
		if (orignalNumber == null || orignalNumber.length() == 0)
		{
			return "";
		}
		
		// Only a non-empty prefix, decimal separator, suffix or precision triggers formatting; a
		// thousand separator alone leaves the value unchanged.
		if (pPrefixTag != null && pPrefixTag.length() != 0 
				|| pDecimalSeparatorTag != null && pDecimalSeparatorTag.length() != 0 
				|| pSuffixTag != null && pSuffixTag.length() != 0 
				|| pPrecisionTag != null && pPrecisionTag.length() != 0)
		{
			int iPrecision = 0;
			if (pPrecisionTag != null && pPrecisionTag.length() > 0)
			{
				// For example, "2" gives precision 2; a non-numeric precision here, or a
				// non-numeric value below, throws NumberFormatException to the caller.
				iPrecision = Integer.valueOf(pPrecisionTag);
			}
			boolean autoPrecision = "double".equals(pDataType) || "float".equals(pDataType);

			return NumberUtility.formatNumber(Double.valueOf(orignalNumber), pPrefixTag,
					pThousandSeparatorTag, pDecimalSeparatorTag, pSuffixTag, iPrecision, autoPrecision);
		}
		
		return orignalNumber;
	}


}
