/*
 * A static registry that maps adaptor type strings to factories, with the "class" and "sbo"
 * factories registered once when the class loads.
 */
package com.seldevia.xforms.engine.adaptor;

import java.util.Iterator;
import java.util.WeakHashMap;

public class AdaptorFactoryManager
{
	private static WeakHashMap factories = new WeakHashMap();

	static
	{
		factories.put(ClassAdaptorFactory.TYPE, new ClassAdaptorFactory());
		factories.put(SBOAdaptorFactory.TYPE, new SBOAdaptorFactory());
	}

	private AdaptorFactoryManager()
	{
	}

	/**
	 * A type with no registered factory, including null, throws instead of returning null.
	 */
	public static AdaptorFactory getAdaptorFactory(String type) throws AdaptorFactoryNotFoundException
	{
		if (factories.containsKey(type))
			return (AdaptorFactory) factories.get(type);
		else
			throw new AdaptorFactoryNotFoundException(type);
	}

	public static Iterator getTypes()
	{
		return factories.keySet().iterator();
	}
}
