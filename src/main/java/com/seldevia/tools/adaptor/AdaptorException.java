package com.seldevia.tools.adaptor;

/**
 * Failure of an adaptor. When a failure type is given, it supplies the error message and the
 * suggested action shown in the adaptor logs.
 */
public class AdaptorException extends Exception
{
	/**
	 * This stays null with the plain constructors, and then getErrorMessage and getSuggestedAction
	 * both give null.
	 */
	private AdaptorFailureType failureType = null;
	private Object[] args = null;
	/**
	 * These are kept apart from args because the action pattern numbers its own placeholders.
	 * INIT_PARAM_MISSING, for example, needs the parameter name in both arrays.
	 */
	private Object[] sugArgs = null;

	public AdaptorException(String message)
	{
		super(message);
	}

	public AdaptorException(Throwable cause)
	{
		super(cause);
	}

	public AdaptorException(String message, AdaptorFailureType failureType, Object[] args, Object[] sugArgs)
	{
		super(message);
		this.failureType = failureType;
		this.args = args;
		this.sugArgs = sugArgs;
	}

	public AdaptorException(Throwable cause, AdaptorFailureType failureType, Object[] args, Object[] sugArgs)
	{
		super(cause);
		this.failureType = failureType;
		this.args = args;
		this.sugArgs = sugArgs;
	}

	public AdaptorFailureType getFailureType()
	{
		return this.failureType;
	}

	public void setSugArgs(Object[] sugArgs)
	{
		this.sugArgs = sugArgs;
	}

	/**
	 * The failure type's message filled with the arguments, or null without a failure type.
	 */
	public String getErrorMessage()
	{
		return (this.failureType == null) ? null : this.failureType.getErrorMessage(this.args);
	}

	/**
	 * The failure type's suggested action filled with the arguments, or null without a failure type.
	 */
	public String getSuggestedAction()
	{
		return (this.failureType == null) ? null : this.failureType.getSuggestedAction(this.sugArgs);
	}
}
