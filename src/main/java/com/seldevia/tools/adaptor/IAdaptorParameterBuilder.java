package com.seldevia.tools.adaptor;

import java.util.Locale;

/**
 * Turns a spec input into the parameter an adaptor receives.
 */
public interface IAdaptorParameterBuilder
{
	/**
	 * The info gives the target type, and the locale is handed over alongside it for the
	 * conversion.
	 */
	public IAdaptorParameter buildParamter(IAdaptorParameterInfo info, AdaptorInput input, Locale locale);
}
