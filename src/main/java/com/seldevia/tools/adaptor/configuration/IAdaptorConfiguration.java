package com.seldevia.tools.adaptor.configuration;

import com.seldevia.tools.adaptor.IAdaptorParameterInfo;

import java.util.Properties;

import org.exolab.castor.xml.schema.ElementDecl;

/**
 * Configuration of one adaptor.
 */
public interface IAdaptorConfiguration
{
	/**
	 * The adaptor name; a form-local configuration keeps the leading ".".
	 */
	public String getId();

	/**
	 * How the implementation is created: "class" or "sbo".
	 */
	public String getType();

	/**
	 * A class name with a public no-argument constructor, or a service name.
	 */
	public String getImplementation();

	/**
	 * Descriptive text only; AdaptorsConfiguration keys configurations by getId(), not by this.
	 */
	public String getDescription();

	/**
	 * Never null.
	 */
	public Properties getInitParams();

	/**
	 * The declared inputs in declaration order; never null.
	 */
	public IAdaptorParameterInfo[] getInputParameters();

	/**
	 * Declaration of the adaptor output, or null; the same object on every call.
	 */
	public ElementDecl getElementDecl();

	/**
	 * Version stamp of the configuration source.
	 */
	public int getVStamp();
}
