package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

/**
 * <code>IIntegerValidator</code> handles validating incoming Integer value.
 */
public interface IIntegerValidator extends IAdaptor
{
    /**
     * Executes the Integer validation and returns true if the value is valid and no errors detected.
     * 
     * @param value
     *            The Integer value to validate
     * @return true if the value is corrected or valid.
     * @throws AdaptorException
     */
    boolean validateInteger(Integer value) throws AdaptorException;

}
