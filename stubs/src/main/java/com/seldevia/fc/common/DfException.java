// Stand-in for the content repository client (com.seldevia.fc): its exception, unchecked here.
package com.seldevia.fc.common;

public class DfException extends RuntimeException
{
	private String messageId;

	public DfException()
	{
		super();
	}

	public DfException(String message)
	{
		super(message);
	}

	public DfException(Throwable cause)
	{
		super(cause);
	}

	public DfException(String message, Throwable cause)
	{
		super(message, cause);
	}

	protected DfException(String messageId, String message)
	{
		super(message);
		this.messageId = messageId;
	}

	public String getMessageId()
	{
		return messageId;
	}
}
