package com.seldevia.tools.adaptor;

import java.util.Map;

/**
 * Data source of a schema element: the adaptor output supplies its choices. Root is the absolute
 * path of the rows in the output; display and value are absolute paths below root.
 */
public class DataSourceDataItemSpec extends AdaptorSpec
{
	private String root;
	private String display;
	private String value;

	public DataSourceDataItemSpec(String adaptor, Map<String, AdaptorInput> inputs, String root, String display, String value)
	{
		// getAdaptorType gives "datasource" for every data item spec. root, display and value may
		// be null when the annotation omits them.
		super("datasource", adaptor, inputs);
		this.root = root;
		this.display = display;
		this.value = value;
	}

	public String getRoot()
	{
		return this.root;
	}

	public String getDisplay()
	{
		return this.display;
	}

	public String getValue()
	{
		return this.value;
	}
}
