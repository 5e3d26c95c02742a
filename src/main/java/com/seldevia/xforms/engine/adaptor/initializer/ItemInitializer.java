/*
 * Base for plain item initializers. getInitialValue routes the untyped value to the typed method
 * of whichever initializer interface the subclass implements, and subclasses supply init and
 * destroy.
 */
package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

import java.util.Date;
import java.util.List;

/**
 * Abstract implementation of the initializer adapter (see <b>IItemInitializer </b>).
 * 
 */
public abstract class ItemInitializer implements IItemInitializer
{

    public Object getInitialValue( Object value ) throws AdaptorException
    {

        Object resultObj = value;
        // The checks run Boolean, String, Date, Integer, then List, and only the first matching
        // interface is used. The cast throws ClassCastException if the value has another type, and
        // a subclass implementing none of these interfaces gets its value back unchanged.
        if ( this instanceof IBooleanInitializer )
        {
            resultObj = ( ( IBooleanInitializer ) this ).getInitialBoolean( ( Boolean ) value );
        } 
        else if ( this instanceof IStringInitializer )
        {
            resultObj = ( ( IStringInitializer ) this ).getInitialString( ( String ) value );
        }
        else if ( this instanceof IDateInitializer )
        {
            resultObj = ( ( IDateInitializer ) this ).getInitialDate( ( Date ) value );
        }
        else if ( this instanceof IIntegerInitializer )
        {
            resultObj = ( ( IIntegerInitializer ) this ).getInitialInteger( ( Integer ) value );
        }        
        else if ( this instanceof IListInitializer )
        {
            resultObj = ( ( IListInitializer ) this ).getInitialList( ( List ) value );
        }

        return resultObj;
    }

    public abstract void init( IAdaptorConfiguration config ) throws AdaptorException;

    public abstract void destroy() throws AdaptorException;
}
