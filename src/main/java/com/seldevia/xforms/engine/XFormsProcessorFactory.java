package com.seldevia.xforms.engine;

/**
 * Implementations of this interface
 * are responsible for creating implementations of the
 * <code>XFormsProcessor</code> interface.
 */

public interface XFormsProcessorFactory {
	
	/**
	 * Sets a named factory attribute.
	 *
	 * @param	key		Attribute name
	 * @param	value	Attribute value
	 */
    public void setAttribute(String key, Object value);

    /**
     * Gets a named factory attribute.
     *
	 * @param	key		Attribute name
	 */
    public Object getAttribute(String key);
    
	/**
	 * Creates a new form processor instance
	 *
	 * @param	context		A <code>XFormsContext</code> instance
	 * @return	XFormsProcesor	A new <code>XFormsProcessor</code> instance
	 */
    public XFormsProcessor newInstance(XFormsContext context) throws XFormsProcessorException;
}
