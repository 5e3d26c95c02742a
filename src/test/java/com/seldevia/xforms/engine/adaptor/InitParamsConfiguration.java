/*
 * Gives tests an adaptor configuration whose only data is the single init parameter set in the
 * constructor. Every other member returns a fixed value: id test, type class, no implementation,
 * description or element declaration, an empty input array and version stamp 0.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

import java.util.Properties;

import org.exolab.castor.xml.schema.ElementDecl;

/**
 * An adaptor configuration that holds only init parameters.
 */
public class InitParamsConfiguration implements IAdaptorConfiguration
{
	/**
	 * Each instance owns its own Properties, so a test can add more parameters through
	 * getInitParams.
	 */
	private Properties initParams = new Properties();

	public InitParamsConfiguration(String name, String value)
	{
		this.initParams.setProperty(name, value);
	}

	public String getId()
	{
		return "test";
	}

	public String getType()
	{
		return "class";
	}

	public String getImplementation()
	{
		return null;
	}

	public String getDescription()
	{
		return null;
	}

	public Properties getInitParams()
	{
		return this.initParams;
	}

	public IAdaptorParameterInfo[] getInputParameters()
	{
		return new IAdaptorParameterInfo[0];
	}

	public ElementDecl getElementDecl()
	{
		return null;
	}

	public int getVStamp()
	{
		return 0;
	}
}
