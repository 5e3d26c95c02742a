/*
 * Each constant pairs two patterns that are filled separately: getErrorMessage takes the
 * exception's args and getSuggestedAction its sugArgs, so one failure can put different values
 * into its message and its action. Placeholders are numbered from {0} within each pattern.
 */
package com.seldevia.tools.adaptor;

import java.text.MessageFormat;

/**
 * Kinds of adaptor failure, each with a message and a suggested action. Both are MessageFormat
 * patterns filled with the arguments given to the AdaptorException.
 */
public enum AdaptorFailureType
{
	CLASS_NOT_FOUND("The adaptor implementation class {0} could not be loaded.",
			"Check the implementation class of the adaptor configuration and the class path."),
	INCORRECT_VALIDATOR_DATA_TYPE("The validator {0} received a value that is not of type {1}.",
			"Check the data type of the item the validator is attached to."),
	INCORRECT_INITIALIZER_DATA_TYPE("The initializer {0} received a value that is not of type {1}.",
			"Check the data type of the item the initializer is attached to."),
	XPATH_NOT_FOUND("The adaptor output does not hold the path {0}.",
			"Check the root, display and value paths of the data source against the adaptor output."),
	RETURN_DOC_CREATING_ERROR("The adaptor could not create its result document: {0}",
			"Check the XML parser set-up of the application."),
	OUTPUT_SCHEMA_NOT_EXPECTED("The output schema of the adaptor does not have the expected form.",
			"Declare exactly one row element in the output schema of the adaptor."),
	/**
	 * Both patterns use {0}, so a caller wanting the parameter name in both texts must pass it in
	 * args and again in sugArgs.
	 */
	INIT_PARAM_MISSING("The init parameter {0} is not defined.",
			"Add the init parameter {0} to the adaptor configuration."),
	INIT_PARAM_VALUE_MISSING("The init parameter {0} has no value.",
			"Give the init parameter {0} a value in the adaptor configuration."),
	PROPERTIES_FILE_NOT_FOUND("The properties file {0} could not be found.",
			"Check the location init parameter and the class path."),
	QUERY_ERROR("The query of the adaptor is not valid.",
			"Check the query of the adaptor configuration."),
	/**
	 * The message has no placeholder while the action has {0}, so the adaptor name reaches the
	 * text only through sugArgs.
	 */
	JDBC_CONNECTION_ERROR("The database connection could not be opened.",
			"Check the connection settings of the adaptor {0}."),
	ADAPTOR_THREW_EXCEPTION("The adaptor {0} failed: {1}",
			"See the exception details in the log.");

	private final String errorMessage;
	private final String suggestedAction;

	private AdaptorFailureType(String errorMessage, String suggestedAction)
	{
		this.errorMessage = errorMessage;
		this.suggestedAction = suggestedAction;
	}

	public String getErrorMessage(Object[] args)
	{
		return format(this.errorMessage, args);
	}

	public String getSuggestedAction(Object[] sugArgs)
	{
		return format(this.suggestedAction, sugArgs);
	}

	/**
	 * A new pattern must write a single quote as two quotes, because MessageFormat treats one
	 * quote as the start of quoted text.
	 */
	private static String format(String pattern, Object[] args)
	{
		// Null arguments become an empty array, so the placeholders stay as written: "The adaptor
		// {0} failed: {1}" comes back unchanged.
		return MessageFormat.format(pattern, (args == null) ? new Object[0] : args);
	}
}
