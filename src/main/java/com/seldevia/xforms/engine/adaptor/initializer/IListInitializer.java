package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;

import java.util.List;

/**
 * A list initializer interface.
 */
public interface IListInitializer extends IItemInitializer {

    /**
     * Gets the list of string.
     * @param list list of initial values.
     * @return list of string values.
     * @throws AdaptorException the adaptor exception if fail to get the new list.
     */
    public List getInitialList(List list) throws AdaptorException;
}
