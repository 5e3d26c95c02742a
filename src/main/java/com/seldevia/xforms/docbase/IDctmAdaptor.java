/*
 * Gives typed access to the attributes and content of a stored adaptor configuration;
 * AdaptorConfigurationUtility reads it through the getters to build an IAdaptorConfiguration
 * value.
 */
package com.seldevia.xforms.docbase;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * A stored adaptor configuration (repository type dmc_xfm_adaptor_config).
 */
public interface IDctmAdaptor extends IDfSysObject
{
	public String getVersion();

	public String getVendorString();

	public boolean isCompatible(String version);

	public boolean supportsFeature(String feature);

	public void setOutputSchema(ByteArrayOutputStream dataOutputStream) throws DfException;

	/**
	 * AdaptorConfigurationUtility takes null as no output schema; otherwise it parses the stream
	 * and uses its first element declaration.
	 */
	public ByteArrayInputStream getOutputSchema() throws DfException;

	public void setInputParameters(Map<String,IAdaptorParameterInfo> inputParams) throws DfException;

	/**
	 * The map's values become the configuration's input parameters, in the map's iteration order.
	 */
	public Map<String,IAdaptorParameterInfo> getInputParameters() throws DfException;

	public void setInitParams(Properties initParameters) throws DfException;

	public Properties getInitParams() throws DfException;

	public void setIsPublicAdaptor(boolean isPublic) throws DfException;

	/**
	 * False makes the configuration's id its object name prefixed with "."; true gives the bare
	 * object name.
	 */
	public boolean IsPublicAdaptor() throws DfException;

	public void setImplType(String implType) throws DfException;

	public String getImplType() throws DfException;

	public void setImplementation(String implClass) throws DfException;

	public String getImplementation() throws DfException;

	public void setAdaptorType(String adaptorType) throws DfException;

	public String getAdaptorType() throws DfException;

	public void setDescription(String description) throws DfException;

	public String getDescription() throws DfException;

	public void setOutputType(String outputType) throws DfException;

	public String getOutputType() throws DfException;
}
