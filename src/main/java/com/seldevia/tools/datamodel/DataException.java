package com.seldevia.tools.datamodel;

/**
 * A schema that cannot serve as a data model.
 */
public class DataException extends Exception
{
	public DataException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is not lost.
	 */
	public DataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
