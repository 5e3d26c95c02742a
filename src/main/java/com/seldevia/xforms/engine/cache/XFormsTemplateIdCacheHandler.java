/*
 * Gives the inherited handler logic the fixed cache name "XFormsTemplateIdCache", and passes the
 * key, session manager and docbase unchanged to the superclass.
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSessionManager;

import java.io.Serializable;

/**
 * Cache handler for the XForms template id cache.
 */
public class XFormsTemplateIdCacheHandler extends AbstractXFormsCacheHandler {

	public XFormsTemplateIdCacheHandler(Serializable key,
			IDfSessionManager sessionManager, String docbase) {
		super(key, sessionManager, docbase);
	}

	@Override
	protected String getCacheName() {
		
		return "XFormsTemplateIdCache";
	}
}
