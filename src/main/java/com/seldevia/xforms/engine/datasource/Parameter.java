package com.seldevia.xforms.engine.datasource;

/**
 * One input value for an adaptor, kept as a string and typed on demand through its ParameterInfo.
 */
public interface Parameter {

	/**
	 * Returns input parameter value as a string.
	 * Any type conversion is the implementation's responsibility.
	 * 
	 * @return the object value, as a string
	 */
	public String getValue();

     /**
	 * Returns instance of the object of the type specified in the 
	 * ParameterInfo object's specified type attribute with the value 
	 * specified in the IAdaptorParameter implementation's String 
	 * object value data member. 
	 * 
	 * @return an instantiated object of the specified type with the specified value
	 */
    public Object getObject();

    
    public ParameterInfo getParameterInfo();

}
