package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

/**
 * <code>IItemValidator</code> provides an interface for validating a data item value.
 */
public interface IItemValidator extends IAdaptor
{
    /**
     * Executes the validation and returns true if the value is valid and no errors detected. Return false if the
     * validation fails.
     * 
     * @param value
     *            The value to validate
     * @return true if the value is corrected or valid; false otherwise.
     * @throws AdaptorException
     */
    boolean validateValue(Object value) throws AdaptorException;

}
