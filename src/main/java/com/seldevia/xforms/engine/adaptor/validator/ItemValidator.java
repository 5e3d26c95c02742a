package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

import java.util.Date;
import java.util.List;

/**
 * <code>ItemValidator</code> is a convenience class that should be extended when implementing the
 * <code>IAdaptor</code> or its descendants. <code>IAdaptor</code> defines: <blockquote>
 * 
 * <pre>
 * 
 *                public void destroy() throws AdaptorException;
 *                
 *                public void init(IAdaptorConfiguration config) throws AdaptorException;
 *  
 * </pre>
 * 
 * The methods are needed to ensure that the engine understands the contract of initializing and destroying an
 * <code>IAdaptor</code> at classloading time from its configuration.
 * 
 * @see IAdaptor
 * @see ItemServiceValidator
 */

public abstract class ItemValidator implements IItemValidator
{
    public ItemValidator()
    {
        
    }

    /**
     * Same dispatch as ItemServiceValidator, for adaptors that are not DFC services.
     */
    public boolean validateValue(Object value) throws AdaptorException
    {
        return ItemValidator.validateValueHelper(this,value);
    }
    
    /**
     * The checks run in a fixed order: boolean, string, date, integer, then list. A class
     * implementing several typed interfaces is only asked through the first match. The value is
     * cast to that type, so it must already be converted (see ValidatorExecutor); a null value
     * passes through the cast. No matching interface returns true.
     */
    static boolean validateValueHelper(Object validator, Object value) throws AdaptorException
    {
        boolean result = true;
        
        if(validator instanceof IBooleanValidator)
            result = ((IBooleanValidator)validator).validateBoolean((Boolean)value);
        else if(validator instanceof IStringValidator)
            result = ((IStringValidator)validator).validateString((String)value);
        else if(validator instanceof IDateValidator)
            result = ((IDateValidator)validator).validateDate((Date)value);
        else if(validator instanceof IIntegerValidator)
            result = ((IIntegerValidator)validator).validateInteger((Integer)value);
        else if(validator instanceof IListValidator)
            result = ((IListValidator)validator).validateList((List)value);
            
        return result;
    }
    
    public abstract void init(IAdaptorConfiguration config) throws AdaptorException;
    
    public abstract void destroy() throws AdaptorException;
    
}
