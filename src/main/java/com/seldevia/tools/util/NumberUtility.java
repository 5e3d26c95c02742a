package com.seldevia.tools.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting for display.
 */
public final class NumberUtility
{
	private NumberUtility()
	{
	}

	/**
	 * Formats the value with the given separators and number of fraction digits, between prefix
	 * and suffix; an empty thousand separator means no grouping, an empty decimal separator ".".
	 * With autoPrecision and no precision the value keeps its own fraction digits.
	 */
	public static String formatNumber(double value, String prefix, String thousandSeparator, String decimalSeparator,
			String suffix, int precision, boolean autoPrecision)
	{
		DecimalFormat format = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setGroupingUsed(!StringUtility.isEmptyOrNull(thousandSeparator));
		format.setMinimumFractionDigits((autoPrecision && precision == 0) ? 0 : precision);
		format.setMaximumFractionDigits((autoPrecision && precision == 0) ? 340 : precision);
		String number = format.format(value).replace(',', '\u0000');
		number = number.replace(".", StringUtility.isEmptyOrNull(decimalSeparator) ? "." : decimalSeparator);
		number = number.replace("\u0000", (thousandSeparator == null) ? "" : thousandSeparator);
		return ((prefix == null) ? "" : prefix) + number + ((suffix == null) ? "" : suffix);
	}
}
