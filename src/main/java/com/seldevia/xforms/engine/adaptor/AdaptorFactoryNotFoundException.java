/*
 * Thrown by AdaptorFactoryManager for an unregistered type; the message names that type.
 */
package com.seldevia.xforms.engine.adaptor;

import com.seldevia.tools.adaptor.AdaptorException;

public class AdaptorFactoryNotFoundException extends AdaptorException
{
	AdaptorFactoryNotFoundException(String type)
	{
		super("AdaptorFactory type: " + type + " not found.");
	}
}
