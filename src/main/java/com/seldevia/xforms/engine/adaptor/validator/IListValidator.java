package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

import java.util.List;

/**
 * <code>IListValidator</code> handles validating incoming list values.
 */
public interface IListValidator extends IAdaptor
{
    /**
     * The method provides the validations for the input values that were separated as a list [checkboxes/listbox].
     * 
     * @param value
     *            The list of values to validate
     * @return true if value meets the validation requirements
     * @throws AdaptorException
     */
    boolean validateList(List value) throws AdaptorException;
}
