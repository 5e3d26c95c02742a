/*
 * Pairs an adaptor instance with the configuration it was built from; AdaptorContext compares that
 * configuration's version stamp to decide whether to rebuild it.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

public class AdaptorInfo
{
	private Object adaptorImpl = null;
	private IAdaptorConfiguration configuration = null;

	public AdaptorInfo(Object adaptorImpl, IAdaptorConfiguration configuration)
	{
		this.adaptorImpl = adaptorImpl;
		this.configuration = configuration;
	}

	public Object getImplementation()
	{
		return this.adaptorImpl;
	}

	public IAdaptorConfiguration getConfiguration()
	{
		return this.configuration;
	}
}
