package com.seldevia.tools.context;

import java.util.Iterator;

/**
 * Values the host hands to a form; each becomes an element of the form's "context" instance.
 */
public interface ExternalContext
{
	/**
	 * The names of the values; each must be an XML name.
	 */
	public Iterator<String> getContextNames();

	/**
	 * A String, a String[] or null.
	 */
	public Object get(String name);
}
