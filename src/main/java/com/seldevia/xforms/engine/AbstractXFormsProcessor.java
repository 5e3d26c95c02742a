package com.seldevia.xforms.engine;

import com.seldevia.xforms.engine.event.XFormsTriggerEvent;
import com.seldevia.xforms.engine.event.XFormsTriggerEventListener;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is a class that can be inherited from by concrete implementations
 * of the <code>XFormsProcessor</code> interface. It provides for management
 * of trigger event listeners and provides corresponding methods for
 * immediate notification. To notify listeners, implementors can simply
 * invoke the <code>notifyTriggerListeners</code> methods.
 */
public abstract class AbstractXFormsProcessor implements XFormsProcessor {

	// pointer to form context
	protected XFormsContext context = null;

	// collection of trigger event listeners
	protected List triggerListeners = new Vector();

    /**
     * Default Constructor
     *
     * @param	context        	Form context object
     * @exception	NullPointerException 
     */
    protected AbstractXFormsProcessor(XFormsContext context) {
    	// Only this constructor checks the context for null; every later method calls
    	// context.isReadOnly() without checking again.
    	if (context == null) {
    		throw new NullPointerException("context");
    	}
    	this.context = context;
    }
    
    /**
     * Get form context object
     *
     * @return	XFormsContext	Form context object
     */
    public XFormsContext getContext() {
    	return context;
    }

    /**
     * Adds a trigger event listener to the list of listeners.
     * 
     * A listener can only be added if the processor is not
     * read-only.
     *
	 * @param	listener	A listener instance
     * @exception	NullPointerException 
     * @exception	IllegalStateException 
	 */
    public synchronized void addTriggerListener(XFormsTriggerEventListener listener) {
        // The null check runs before the read-only check, so a null listener on a read-only form
        // raises NullPointerException, not IllegalStateException.
        if (listener == null) {
        	throw new NullPointerException("listener");
        }
        if (context.isReadOnly()) {
        	throw new IllegalStateException("Cannot add listeners to a read-only form");
        }
        // A listener already in the list (by equals) is not added again, so it is notified at most
        // once per event.
        if (!triggerListeners.contains(listener)) {
            triggerListeners.add(listener);
        }
    }

    /**
     * Removes a trigger event listener from the list.
     *
	 * @param	listener	A listener instance
     * @exception	NullPointerException 
     * @exception	IllegalStateException 
     */
    public final synchronized void removeTriggerListener(XFormsTriggerEventListener listener) {
        if (listener == null) {
        	throw new NullPointerException("listener");
        }
        if (context.isReadOnly()) {
        	throw new IllegalStateException("Cannot remove listeners from a read-only form");
        }
    	// Removing a listener that was never added leaves the list unchanged.
    	triggerListeners.remove(listener);
    }

    /**
     * Process the request. This wrapper around the template method
     * <code>processImpl(XFormsRequest)</code> performs some
     * common operations that do not require any knowledge of the
     * particular request being processed.
     *
     * This method throws an exception if the processor has been
     * configured to operate in read-only mode.
     *
	 * @param	request		A form request object
	 */
    public final void process(XFormsRequest request) throws XFormsProcessorException {
		if (request == null) {
			throw new NullPointerException("request");
		}
        // The two-argument process below does not reject read-only forms; it sends them to
        // processImpl(String) instead.
        if (context.isReadOnly()) {
        	throw new IllegalStateException("Cannot process a read-only form");
        }
        
		// process the request
		String result = processImpl(request);
		
		// notify any listeners that a trigger
		// event was encountered during processing

		if (result != null) {
			// Listeners hear about a trigger only when processImpl returns a non-null name.
			notifyTriggerListeners(result);
		}
		
	}	

    /**
     * If this is a read-only processor, strip off the request
     * before delegating to method <code>processImpl(String)</code>.
     * Otherwise pass on both the uri and request to 
     * method <code>processImpl(String, XFormsRequest)</code>.
     *
	 * @param	uri			Request URI portion
	 * @param	request		A form request object
	 */
    public String process(String uri, XFormsRequest request) throws XFormsProcessorException {
        // A read-only form drops the request, so processImpl(String) receives only the URI.
        if (context.isReadOnly()) {
        	return processImpl(uri);
        } else {
        	return processImpl(uri, request);
        }
    }	

    /**
     * Template method that actually performs the request processing.
     *
	 * @param	request		A form request object
	 * @return	String		If not null, contains the name of a
	 *						trigger event that was encountered
	 *						during request processing.  
	 */
    protected abstract String processImpl(XFormsRequest request) throws XFormsProcessorException;
    
    /**
     * Template method that actually performs the request processing.
     *
	 * @param	uri			Request URI portion
	 * @param	request		A form request object
	 * @return	String		If not null, contains the name of a
	 *						trigger event that was encountered
	 *						during request processing.  
	 */
    protected abstract String processImpl(String uri, XFormsRequest request) throws XFormsProcessorException;
    
    /**
     * Template method that actually performs the request processing.
     *
	 * @param	uri			Response or Communcation URI
	 * @return	String		Template for the response URI
	 */
    protected abstract String processImpl(String uri) throws XFormsProcessorException;

    /**
     * Notify trigger event listeners.
     *
	 * @param	id	The name of the trigger event that was encountered
	 */
    protected void notifyTriggerListeners(String id) {
		XFormsTriggerEvent event = new XFormsTriggerEvent(this, id);
		// A copy is walked, so a listener may be added or removed meanwhile.
		Iterator iter = new Vector(triggerListeners).iterator();
		boolean continuing = true;
		// Listeners are called in the order they were added; once one returns false, the rest are
		// skipped for this event.
		while (iter.hasNext() && continuing) {
			continuing = ((XFormsTriggerEventListener)iter.next()).onTrigger(event);
		}
	}
	
    /**
     * This is a convenience method that sets both the event element
     * name and parameter of the <code>XFormsTriggerEvent</code> object
     * and then notifies trigger event listeners.
     *
	 * @param	id	The name of the trigger event that was encountered
	 * @param	param ID of the trigger fired
	 */
    protected void notifyTriggerListeners(String id, String param) {
		XFormsTriggerEvent event = new XFormsTriggerEvent(this, id, param);
		boolean continuing = true;
		// This follows the same stop-on-false rule as the one-argument version, walking the list
		// by index.
		for (int i = 0; i < triggerListeners.size() && continuing; i++) {
			continuing = ((XFormsTriggerEventListener)triggerListeners.get(i)).onTrigger(event);
		}
	}
}
