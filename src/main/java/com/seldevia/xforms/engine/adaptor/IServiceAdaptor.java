package com.seldevia.xforms.engine.adaptor;

import com.seldevia.fc.client.IDfService;

/**
 * Basic interface all adaptors will have to implement in order to be called as Documentum Service.
 */
public interface IServiceAdaptor extends IDfService, IAdaptor
{
	/**
	 * Set by SBOAdaptorFactory right after the service is created.
	 */
	public void setDocbaseName(String docbaseName);
}
