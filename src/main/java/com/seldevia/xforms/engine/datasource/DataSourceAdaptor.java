/*
 * Lifecycle of a data source: init with configuration, execute parameters into a DOM Document,
 * then destroy.
 */
package com.seldevia.xforms.engine.datasource;

import com.seldevia.xforms.engine.datasource.configuration.Adaptor;

import org.w3c.dom.Document;

public interface DataSourceAdaptor {
	
    public void init(Adaptor adaptorCfg) throws DataSourceAdaptorException;

	public Document execute(Parameter[] parameters) throws DataSourceAdaptorException;
	
	public void destroy() throws DataSourceAdaptorException;
	

}
