// Stand-in for the content repository client (com.seldevia.fc): a failure to reach a repository or service.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public class DfServiceException extends DfException
{
	public DfServiceException(String message)
	{
		super(message);
	}

	public DfServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
