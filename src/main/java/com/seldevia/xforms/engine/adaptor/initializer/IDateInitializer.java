package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;

import java.util.Date;

/**
 * A date item initializer interface.
 */
public interface IDateInitializer extends IItemInitializer {

    /**
     * Get the initial date.
     * @param value The user-entered value.
     * @return Date The initial result.     
     * @throws AdaptorException the adaptor exception if fails to get a value.
     */
    public Date getInitialDate(Date value) throws AdaptorException;
}
