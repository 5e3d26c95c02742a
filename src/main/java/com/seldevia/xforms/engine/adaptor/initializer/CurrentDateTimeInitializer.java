/*
 * Ignores the entered value and initializes a date item with the current moment. The locale given
 * to Calendar affects calendar rules only, not the instant returned by getTime.
 */
package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.common.LocaleService;

import java.util.Calendar;
import java.util.Date;

/**
 * Current date time initializer implementation.
 */
public class CurrentDateTimeInitializer extends ItemInitializer
		implements IDateInitializer
{

	public Date getInitialDate(Date value) throws AdaptorException
	{
		Calendar currentCal = Calendar.getInstance(LocaleService
				.getLocale());
		return currentCal.getTime();
	}

	public void init(IAdaptorConfiguration config) throws AdaptorException {}

	public void destroy() throws AdaptorException {}

}
