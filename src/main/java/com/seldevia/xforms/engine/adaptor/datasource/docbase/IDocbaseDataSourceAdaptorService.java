package com.seldevia.xforms.engine.adaptor.datasource.docbase;

import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptorService;

/**
 * The interface for the docbase datasource service implementations.
 *
 */

public interface IDocbaseDataSourceAdaptorService extends
        IDataSourceAdaptorService
{
}
