package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IAdaptor;

/**
 * A item initializer class interface.
 */
public interface IItemInitializer extends IAdaptor {

    /**
     * Gets the initial value.
     * @param value the user-entered value.
     * @return Object the initial result
     * @throws AdaptorException the adaptor exception if fail to get a value.
     */
    public Object getInitialValue(Object value) throws AdaptorException;
}
