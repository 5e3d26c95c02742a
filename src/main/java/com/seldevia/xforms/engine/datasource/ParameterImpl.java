package com.seldevia.xforms.engine.datasource;

import com.seldevia.tools.adaptor.IAdaptorParameter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Data transfer class.
 */

public class ParameterImpl implements Parameter
{
    /**
     * Maps each type name known to ParameterInfoImpl to that type's String constructor, built once
     * at class load.
     */
    private static Map constructors = new HashMap();
    private static final Class[] PARAM_TYPE_STRING = new Class[] {String.class};

    static
    {
        try
        {
            for (String typeName : ParameterInfoImpl.types.keySet()) {
                Class type = ParameterInfoImpl.types.get(typeName);
                Constructor ctor = type.getConstructor(PARAM_TYPE_STRING);
                constructors.put(typeName, ctor);
            }
        }
        catch (NoSuchMethodException ex)
        {
            // A listed type without a String constructor makes the class fail to load, so every
            // registered type must have one.
            throw new InstantiationError(ex.getMessage());
        }
    }

    private ParameterInfo info = null;
    private String value  = null;

     /**
     * Creates a new parameter initialized with the specified ParameterInfo
     * and the String value.
     *
     * @param info the ParameterInfo of the object
     * @param value the value of the object, as a string
     */
    public ParameterImpl(ParameterInfo info, String value)
    {
        this.info = info;
        this.value = value;
    }


    /**
     * Returns input parameter value as a string.
     * Any type conversion is the implementation's responsibility.
     *
     * @return the String object value
     */
    public String getValue()
    {
        return this.value;
    }


    /**
     * Returns instance of the object of the type specified in the
     * ParameterInfo object's specified type attribute with the value
     * specified in the IAdaptorParameter implementation's String
     * object value data member.
     *
     * @return an instantiated object of the specified type with the specified value
     */
    public Object getObject()
    {
        // A type name not in the map yields a null constructor; the resulting exception is
        // rethrown as IllegalArgumentException.
        Constructor ctor = (Constructor)constructors.get(this.info.getType());
        try
        {
            return ctor.newInstance(new Object[] {this.getValue()});
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
        * Returns the ParameterInfo object of this parameter.
        *
        * @return the ParameterInfo object
        */
    public ParameterInfo getParameterInfo()
    {
        return this.info;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashes on info only, consistent with equals, which compares info as well as value.
		return this.info.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Paramter:\n");
		buffer.append("  value     = " +  this.getValue() + "\n");
		buffer.append("  info      = " +  this.getParameterInfo() + "\n");

		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if(obj == null) return(false);
		if(obj == this) return(true);

		if(!(obj instanceof Parameter)) return(false);
		Parameter castObj = (Parameter)obj;
		
		// A null value here throws NullPointerException rather than comparing unequal.
		return this.getValue().equals(castObj.getValue()) &&
				this.getParameterInfo().equals(castObj.getParameterInfo());
				

	}

	/**
	 * Converts an external adaptor parameter into this package's types, cloning its info too.
	 */
	public static Parameter cloneParameter(IAdaptorParameter parameter)
	{
		ParameterInfo info = ParameterInfoImpl.cloneParameterInfo(parameter.getParameterInfo());
		return new ParameterImpl(info, parameter.getValue());
	}


}
