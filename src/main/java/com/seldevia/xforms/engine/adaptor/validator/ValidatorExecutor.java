/*
 * Converts raw form values, held as a list of strings, into the typed argument a configured item
 * validator expects, then runs that validator. The implementation is looked up through the
 * inherited adaptor info. A list validator gets the whole list, and any other validator gets only
 * the first element, converted according to the typed interface it implements. The converted value
 * is passed to IItemValidator.validateValue. Adaptors that are not item validators are not run and
 * count as valid. Unparseable date or integer text becomes an AdaptorException with the
 * INCORRECT_VALIDATOR_DATA_TYPE failure type.
 */
package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.IAdaptorParameterBuilder;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.adaptor.AdaptorExecutor;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import java.text.ParseException;
import java.util.List;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.DateTime;

/**
 * Create and execute a IValidator adaptor.
 */
public class ValidatorExecutor extends AdaptorExecutor
{
       
    public ValidatorExecutor(AdaptorInfo info, AdaptorSpec spec, IAdaptorParameterBuilder builder, XFormsContext context) throws AdaptorException
    {
        super(info, spec, builder, context);
    }
    
    public boolean execute(List value, String datatype) throws Exception
    {   
        boolean result = true;
        IAdaptor validator = (IAdaptor)this.adaptorInfo.getImplementation();
        
        if(validator instanceof IItemValidator)
        {
        	Object param = null;
            // This check comes first, so a validator that implements IListValidator receives the
            // list whatever other typed interfaces it also implements.
            if(validator instanceof IListValidator)
            {
               param = value;
            }
            else
            {
               // Only the first element is used and any further elements are ignored; the cast
               // expects that element to be a String.
               String tempValue = (String)value.get(0);
               
               if(validator instanceof IBooleanValidator)
               {   
                   // Null or empty text leaves param null rather than false. Otherwise the Boolean
                   // constructor compares case-insensitively with "true", so "TRUE" gives true and
                   // "yes" gives false.
                   if(tempValue!=null && tempValue.length()>0)
                      param = new Boolean(tempValue);
               }
               else if(validator instanceof IStringValidator)
            	   param = tempValue;
               else if(validator instanceof IDateValidator)
               {
                    if(tempValue!=null && tempValue.length()>0)
                    {
                      try
                      {
                           // A datatype of "date" in any case parses a date only; any other
                           // datatype is parsed as a dateTime. Unparseable text is reported as a
                           // data type error.
                           if(datatype.equalsIgnoreCase("date"))
                              param = (new Date(tempValue)).toDate();
                           else 
                              param = (new DateTime(tempValue)).toDate();
                      }
                      catch (ParseException e)
                      {
                          // The failure carries the adaptor named in the spec and the requested
                          // datatype as message arguments.
                          throw new AdaptorException(e, AdaptorFailureType.INCORRECT_VALIDATOR_DATA_TYPE, new Object[] { adaptorSpec.getAdaptor(), datatype }, null);
                      }
                    }
               }
               else if(validator instanceof IIntegerValidator)
               {   
                    if(tempValue!=null && tempValue.length()>0)
                    {
                        // Non-numeric input is reported as a data type error
                        try
                        {
                            // For example "42" becomes 42, while "4.2" or "abc" raises
                            // NumberFormatException; empty text leaves param null.
                            param = new Integer(tempValue);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new AdaptorException(e, AdaptorFailureType.INCORRECT_VALIDATOR_DATA_TYPE, new Object[] { adaptorSpec.getAdaptor(), "integer" }, null);
                        }
                    }
               }
            }

            // param is still null when the text was null or empty, or when the validator
            // implements none of the typed interfaces checked above.
            result = ((IItemValidator)validator).validateValue(param);
        }

        return result;
    }

}
