package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;

/**
 * A boolean item initializer interface.
 */
public interface IBooleanInitializer extends IItemInitializer {

    /**
     * Gets the intial boolean value.
     * @param value the user-entered value.
     * @return Boolean the intial result
     * @throws AdaptorException the adaptor exception if fail to get a value.
     */
    public Boolean getInitialBoolean(Boolean value) throws AdaptorException;
}
