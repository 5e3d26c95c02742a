/*
 * Event whose source is the XFormsProcessor that raised it, carrying the id of the trigger and an
 * optional event name.
 */
package com.seldevia.xforms.engine.event;

import com.seldevia.xforms.engine.XFormsProcessor;

import java.util.EventObject;

public class XFormsTriggerEvent extends EventObject {

	private String triggerId = null;
	private String eventName = null;

	public XFormsTriggerEvent(XFormsProcessor processor, String triggerId) {
		super(processor);
        this.triggerId = triggerId;
	}

	public XFormsTriggerEvent(XFormsProcessor processor, String triggerId, String eventName) {
		super(processor);
        this.triggerId = triggerId;
        this.eventName = eventName;
	}
	
	public String getTriggerId() {
		return this.triggerId;
	}

	/**
	 * Returns null for events built with the two-argument constructor, since nothing else sets it.
	 */
	public String getEventName() {
		return this.eventName;
	}

}
