package com.seldevia.xforms.engine.event;

import java.util.EventListener;

/**
 * Implement this interface to define trigger event handling behaviors.
 * This interface will be notified about trigger events and respond accordingly.
 */
public interface XFormsTriggerEventListener extends EventListener {

    /**
     * The boolean result is returned to the caller that dispatches the trigger.
     */
    public boolean onTrigger(XFormsTriggerEvent evt);
}
