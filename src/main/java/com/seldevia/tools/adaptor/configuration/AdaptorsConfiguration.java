package com.seldevia.tools.adaptor.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of adaptor configurations, looked up by adaptor name.
 */
public class AdaptorsConfiguration
{
	/**
	 * Insertion order is kept. A second configuration with the same id replaces the first but
	 * keeps its place.
	 */
	private Map<String, IAdaptorConfiguration> configurations = new LinkedHashMap<String, IAdaptorConfiguration>();

	public void add(IAdaptorConfiguration configuration)
	{
		this.configurations.put(configuration.getId(), configuration);
	}

	/**
	 * A form-local name (with a leading ".") finds the configuration of the plain name.
	 */
	public IAdaptorConfiguration getAdaptorConfiguration(String adaptorName)
	{
		IAdaptorConfiguration configuration = this.configurations.get(adaptorName);
		// An exact match wins, so a form-local ".x" configuration hides a plain "x". Only one
		// leading "." is stripped, so "..x" looks up ".x".
		if (configuration == null && adaptorName != null && adaptorName.startsWith("."))
		{
			configuration = this.configurations.get(adaptorName.substring(1));
		}
		return configuration;
	}

	public boolean isEmpty()
	{
		return this.configurations.isEmpty();
	}
}
