package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

/**
 * <code>IBooleanValidator</code> handles validating incoming boolean values.
 */
public interface IBooleanValidator extends IAdaptor
{
    /**
     * Validate the incoming value and returns true if the value is valid and with no errors detected.
     * 
     * @param value
     *            The value to validate
     * @return true if the value is corrected or valid.
     * @throws AdaptorException
     */
    boolean validateBoolean(Boolean value) throws AdaptorException;

}
