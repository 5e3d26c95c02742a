package com.seldevia.tools.adaptor.configuration;

import com.seldevia.tools.adaptor.AdaptorException;

/**
 * Supplies the adaptor configurations an AdaptorContext works with.
 */
public interface IAdaptorConfigurationService
{
	/**
	 * The configurations visible to one form template.
	 */
	public AdaptorsConfiguration getAdaptorsConfiguration(String formTemplateId) throws AdaptorException;

	/**
	 * The configurations used when no form template is named.
	 */
	public AdaptorsConfiguration getAdaptorsConfiguration() throws AdaptorException;

	/**
	 * The configurations used when the ones above are missing or empty.
	 */
	public AdaptorsConfiguration getAdaptorConfiguration() throws AdaptorException;

	/**
	 * Stamp of the configuration source, compared with IAdaptorConfiguration.getVStamp().
	 */
	public int getAdaptorConfigurationStamp() throws AdaptorException;

	/**
	 * The only method here that declares no AdaptorException, so cleanup code can call it without
	 * a catch.
	 */
	public void deactivate();
}
