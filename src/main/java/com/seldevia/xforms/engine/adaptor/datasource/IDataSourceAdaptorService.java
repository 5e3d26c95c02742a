/*
 * Joins the service-adaptor and document-returning adaptor contracts without adding methods.
 */
package com.seldevia.xforms.engine.adaptor.datasource;

import com.seldevia.xforms.engine.adaptor.IServiceAdaptor;

public interface IDataSourceAdaptorService extends IServiceAdaptor,
      IDataSourceAdaptor
{

}
