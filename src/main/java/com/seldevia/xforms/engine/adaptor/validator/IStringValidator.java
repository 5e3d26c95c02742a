package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

/**
 * <code>IStringValidator</code> handles validating incoming String values.
 */
public interface IStringValidator extends IAdaptor
{
    /**
     * Validate the incoming value and returns true if the value is valid and with no errors detected.
     * 
     * @param value
     *            The value to validate
     * @return true if the value is corrected or valid.
     * @throws AdaptorException
     */
    boolean validateString(String value) throws AdaptorException;

}
