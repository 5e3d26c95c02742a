/*
 * Connects form item values to item initializer adaptors. execute converts the incoming string
 * values to the type the adaptor's typed interface expects, calls getInitialValue, and converts
 * the result back into a list of strings. List initializers receive and return the whole list;
 * every other kind uses only the first value and produces a one-element list. Adaptors that are
 * not item initializers yield null.
 */
package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.exolab.castor.types.DateTime;

/**
 * A initializer executor class.
 */
public class InitializerExecutor extends AdaptorExecutor
{
	/**
	 * Constructor
	 */
    public InitializerExecutor( AdaptorInfo adaptorInfo,
            AdaptorSpec adaptorSpec, IAdaptorParameterBuilder builder,
            XFormsContext context ) throws AdaptorException
    {

        super( adaptorInfo, adaptorSpec, builder, context );
    }
    
    /**
     * Gets the modified values from one or more given initial value(s).
     * @param values the initial values.
     * @param itemDataType the initial value's data type.
     * @return List
     * @throws Exception
     */
    public List execute( List values, String itemDataType ) throws Exception
    {      
        IAdaptor adaptor = ( IAdaptor )adaptorInfo.getImplementation();        
        List result = null;
        if ( adaptor instanceof IItemInitializer )
        {	
            Object value = null;
            
            // The list check comes first here, while getInitialValue tests the typed interfaces in
            // a different order. The two conversions therefore agree only for an adaptor
            // implementing a single typed interface.
            if ( adaptor instanceof IListInitializer )
            {
                value = values;
            }            
            else            
            {            	
	            // Non-list initializers need at least one element, with a String at position 0; an
	            // empty list throws IndexOutOfBoundsException.
	            String strValue = ( String ) values.get( 0 );            	
	            if ( adaptor instanceof IBooleanInitializer )
	            {	            	 
	                if ( strValue != null && strValue.length() > 0 )
	                {	                	 
	                    // new Boolean gives true only for "true" in any letter case, so "yes" or
	                    // "1" become false; an empty string leaves value null.
	                    value = new Boolean( strValue );
	                }	                
	            }
	            else if ( adaptor instanceof IStringInitializer )
	            {	            	 
	            	value = strValue;	           
	            
	            }	
	            else if ( adaptor instanceof IDateInitializer )
	            {	            	 
	                if( strValue != null && strValue.length() > 0 )
	                {	                	
	                    try
	                    {                    	
	                    	// An item type of "date" in any letter case is parsed as a plain date,
	                    	// and any other type as a date-time.
	                    	if (itemDataType.equalsIgnoreCase("date"))
	                    		value = new org.exolab.castor.types.Date( strValue ).toDate( );                    	
	                        else value = new DateTime( strValue ).toDate( );                        
	                    }
	                    catch( Exception e )
	                    {
	                        // in this case, datatime is null
	                    }
	                }	               
	            }
	            else if ( adaptor instanceof IIntegerInitializer )
	            {	            	
	            	if( strValue != null && strValue.length() > 0 )
	                {	            		
	                    try
	                    {                    	
	                    	value = new Integer ( strValue );		               
	                    }
	                    catch( NumberFormatException nfe )
	                    {
	                    	// A non-numeric or out-of-range string such as "12a" or "3000000000"
	                    	// is reported as a wrong initializer data type, naming the adaptor and
	                    	// "integer".
	                    	throw new AdaptorException(
	        					nfe,	        					
	        					AdaptorFailureType.INCORRECT_INITIALIZER_DATA_TYPE,
	        					new Object [] { adaptorSpec.getAdaptor(), "integer"}, null );
	                    }
	                }
	            }	                    
            }           
            
            /* Now invoke the IItemInitializer adaptor implementation to intialize
             * the nested item.  
             */            
            Object itemValue = ( ( IItemInitializer ) adaptor ).getInitialValue( value );
            
            // For list initializers this new Vector is replaced by the returned list itself, so
            // the caller gets the adaptor's own list object.
            result = new Vector();
            if ( adaptor instanceof IListInitializer )
            {
                result = ( List ) itemValue;
            }
            else
            {
                // Boolean, string and integer results are turned into text with toString, so those
                // initializers must return a non-null value; a date initializer must return a
                // Date.
                String str = null;
                if ( adaptor instanceof IBooleanInitializer )
                {
                    str = itemValue.toString( );
                }
                else if ( adaptor instanceof IStringInitializer )
                {
                    str = itemValue.toString( );
                }
                else if ( adaptor instanceof IDateInitializer )
                { 
                	if ((itemDataType.equalsIgnoreCase("date")) && (itemValue instanceof Date)){
                		// a date is read at local midnight, so it is written in local time
                		str = new SimpleDateFormat("yyyy-MM-dd").format(( Date ) itemValue);
                	} else {
                		// The date-time format includes the zone offset, so it is written as, for
                		// example, "2000-01-01T00:00:00Z".
                		str = DataUtility.formatToGMTTimeZone(( Date ) itemValue, "yyyy-MM-dd'T'HH:mm:ssXXX" );
                	}
                }
                else if ( adaptor instanceof IIntegerInitializer )
                { 
                	str = itemValue.toString();
                } 
                // An initializer implementing none of the typed interfaces leaves str null, so the
                // list then holds a single null.
                result.add( str );
            }
        }        
        
        return result;
    }

}
