package com.seldevia.tools.adaptor;

import java.util.Map;

/**
 * Data source of a form control: the adaptor output fills the instance instanceId of the model
 * modelId. Root and value are the paths a set-value adaptor's single value is written to.
 */
public class DataSourceUIItemSpec extends AdaptorSpec
{
	private String modelId;
	private String instanceId;
	private String root;
	private String value;
	private String executionType;

	/**
	 * All values are stored as given, without checks, so any of them may be null.
	 */
	public DataSourceUIItemSpec(String adaptor, Map<String, AdaptorInput> inputs, String modelId, String instanceId,
			String root, String value, String executionType)
	{
		// Every instance passes the same "datasource" string as the first AdaptorSpec argument.
		super("datasource", adaptor, inputs);
		this.modelId = modelId;
		this.instanceId = instanceId;
		this.root = root;
		this.value = value;
		this.executionType = executionType;
	}

	public String getModelId()
	{
		return this.modelId;
	}

	public String getInstanceId()
	{
		return this.instanceId;
	}

	public String getRoot()
	{
		return this.root;
	}

	public String getValue()
	{
		return this.value;
	}

	public String getExecutionType()
	{
		return this.executionType;
	}
}
