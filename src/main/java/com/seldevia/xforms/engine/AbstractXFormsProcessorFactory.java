package com.seldevia.xforms.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a skeletal implementation of the <code>XFormsProcessorFactory</code>
 * interface. It provides a configuration attribute implementation.
 */
public abstract class AbstractXFormsProcessorFactory implements XFormsProcessorFactory {

	// attribute collection
	private Map attributes = new HashMap();


	/**
	 * Sets a named configuration attribute.
	 *
	 * @param	key		Attribute name
	 * @param	value	Attribute value
     * @exception	NullPointerException 
	 */
    public void setAttribute(String key, Object value) {
        if (key == null) {
        	throw new NullPointerException("key");
        }
        if (value == null) {
        	throw new NullPointerException("value");
        }
        // Any earlier value for the key is replaced. Nulls are rejected above, so the map never
        // holds a null key or value.
        if (attributes.containsKey(key)) {
        	attributes.remove(key);
        }
        attributes.put(key, value);
    }
    
	/**
	 * Return a copy of the attribute collection.
	 *
	 * @return	Map	Attribute name-value pair map
	 */
    protected Map getAttributes() {
    	// This is a shallow copy: changing the map does not change the factory, but the value
    	// objects are shared.
    	return new HashMap(attributes);
    }

    /**
     * Gets a named configuration attribute.
     *
	 * @param	key		Attribute name
	 * @return Object Attribute value
	 */
    public Object getAttribute(String key) {
        // Returns null for a key that was never set.
        return attributes.get(key);
    }
}
