package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;

/**
 * A string initializer interface.
 */
public interface IStringInitializer extends IItemInitializer {

    /**
     * Gets the initial string.
     * @param value the user-entered value.
     * @return String the initial result
     * @throws AdaptorException the adaptor exception if fail to get the new value.
     */
    public String getInitialString(String value) throws AdaptorException;
}
