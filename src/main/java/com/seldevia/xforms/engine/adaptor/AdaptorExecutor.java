/*
 * Binds one resolved adaptor to its call spec, a parameter builder and an XForms context, and at
 * construction indexes the configuration's input parameter descriptors by name for later lookup.
 * The context can be replaced after construction.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.xforms.engine.XFormsContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdaptorExecutor
{
	private static Logger logger = Logger.getLogger(AdaptorExecutor.class);

	protected AdaptorInfo adaptorInfo = null;
	/**
	 * Maps a parameter name to its IAdaptorParameterInfo; a repeated name keeps the last
	 * descriptor in the array.
	 */
	protected Map parameterInfoMap = new HashMap();
	protected IAdaptorParameterBuilder parameterBuilder = null;
	protected AdaptorSpec adaptorSpec = null;
	protected XFormsContext context = null;

	public AdaptorExecutor(AdaptorInfo adaptorInfo, AdaptorSpec adaptorSpec, IAdaptorParameterBuilder parameterBuilder, XFormsContext context) throws AdaptorException
	{
		this.adaptorInfo = adaptorInfo;
		this.parameterBuilder = parameterBuilder;
		this.adaptorSpec = adaptorSpec;
		this.context = context;
		populateInfoMap();
	}

	private void populateInfoMap()
	{
		// A null array leaves the map empty.
		IAdaptorParameterInfo[] infoArray = this.adaptorInfo.getConfiguration().getInputParameters();

		if (infoArray != null)
		{
			for (int i = 0; i < infoArray.length; i++)
			{
				IAdaptorParameterInfo info = infoArray[i];
				this.parameterInfoMap.put(info.getName(), info);
			}
		}
	}

	public void setXFormsContext(XFormsContext context)
	{
		this.context = context;
	}

}
