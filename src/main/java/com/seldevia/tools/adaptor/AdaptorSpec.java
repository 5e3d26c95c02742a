package com.seldevia.tools.adaptor;

import java.io.Serializable;
import java.util.Map;

/**
 * Names the adaptor that serves one slot of a form (see AdaptorSpecBuilder) and the inputs it is
 * called with, keyed by input name in document order.
 */
public class AdaptorSpec implements Serializable
{
	private String adaptorType;
	private String adaptor;
	private Map<String, AdaptorInput> inputs;

	public AdaptorSpec(String adaptorType, String adaptor, Map<String, AdaptorInput> inputs)
	{
		this.adaptorType = adaptorType;
		this.adaptor = adaptor;
		this.inputs = inputs;
	}

	/**
	 * The kind of slot: datasource, initializer, validator, presubmission or postsubmission.
	 */
	public String getAdaptorType()
	{
		return this.adaptorType;
	}

	public String getAdaptor()
	{
		return this.adaptor;
	}

	public Map<String, AdaptorInput> getInputs()
	{
		return this.inputs;
	}

	/**
	 * Only specs of controls name a model.
	 */
	public String getModelId()
	{
		return null;
	}

	/**
	 * True when both specs call the same adaptor with the same inputs, so one call can serve both.
	 */
	public boolean hasSameAdaptorAndInputs(AdaptorSpec other)
	{
		// The slot kind is not compared, so an initializer and a validator calling one adaptor
		// with equal inputs also match. Map equality ignores input order. This adaptor must be
		// set; the builder only makes specs that have one.
		return other != null && this.adaptor.equals(other.adaptor) && this.inputs.equals(other.inputs);
	}
}
