package com.seldevia.xforms.engine.adaptor.validator;

/**
 * <code>IQueryResultValidator</code> specifies that the summary of contents from an executed DQL query is expected.
 */
public interface IQueryResultValidator
{
}
