/*
 * Service-backed counterpart of ItemInitializer: it extends DfService, implements IServiceAdaptor,
 * and dispatches getInitialValue to the typed initializer method exactly as ItemInitializer does.
 */
package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.fc.client.DfService;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.xforms.engine.adaptor.IServiceAdaptor;

import java.util.Date;
import java.util.List;

/**
 * A ItemServiceInitializer class implementation.
 */
public abstract class ItemServiceInitializer extends DfService implements IServiceAdaptor, IItemInitializer {
    public ItemServiceInitializer() {
    }

    public Object getInitialValue(Object obj) throws AdaptorException {
        Object resultObj = obj;
        // Same order as ItemInitializer: Boolean, String, Date, Integer, then List. A mismatched
        // value type causes ClassCastException, and with no matching interface obj is returned
        // unchanged.
        if (this instanceof IBooleanInitializer) {
            resultObj = ((IBooleanInitializer) this).getInitialBoolean((Boolean) obj);
        } else if (this instanceof IStringInitializer) {
            resultObj = ((IStringInitializer) this).getInitialString((String) obj);
        } else if (this instanceof IDateInitializer) {
            resultObj = ((IDateInitializer) this).getInitialDate((Date) obj);
        } else if (this instanceof IIntegerInitializer) {
            resultObj = ((IIntegerInitializer) this).getInitialInteger((Integer) obj);
        } else if (this instanceof IListInitializer) {
            resultObj = ((IListInitializer) this).getInitialList((List) obj);
        }
        return resultObj;
    }
}
