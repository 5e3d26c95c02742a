package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import java.util.Date;

/**
 * <code>IDateValidator</code> handles validating incoming Date values.
 */
public interface IDateValidator extends IAdaptor
{
    /**
     * Validate the incoming value and returns true if the value is valid and with no errors detected.
     * 
     * @param value
     *            The value to validate
     * @return true if the value is corrected or valid.
     * @throws AdaptorException
     */
    boolean validateDate(Date value) throws AdaptorException;

}
