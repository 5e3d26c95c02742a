package com.seldevia.xforms.engine;

/**
 *
 * Convenience class for adding detail to the user when errors arise
 * in the xforms engine.
 *
 */
public class StatusError
{
	/**
	 * Status keeps one error table per constant and prints the tables in this declaration order.
	 */
	public enum ErrorType {initialization, validation, submission, adaptor, control};
	// whether the message is HTML-escaped when it is shown
    private boolean isEscapeHTMLText = true;

	private ErrorType type;
	private String id;
	private String error;
	private Throwable throwable;
	public StatusError(ErrorType type, String id, String error, Throwable throwable) {
		this.type = type;
		this.id = id;
		this.error = error;
		this.throwable = throwable;
	}
	public StatusError(ErrorType type, String id, String error) {
		this(type,id,error,null);
	}

	public ErrorType getType() {
		return type;
	}

	public String getID() {
		return id;
	}
	public String getError() {
		return error;
	}
	public Throwable getThrowable() {
		return throwable;
	}
	public String getMessage() {
		String msg = error;
		if (throwable != null)
		{
			// The throwable's message follows the error after one space. For example, "Save
			// failed" with "timeout" gives "Save failed timeout"; a throwable with no message
			// appends " null".
			msg += " " + throwable.getMessage();
		}
		return msg;
	}

	public boolean isEscapeHTMLText() {
        return isEscapeHTMLText;
    }

    /**
     * With false, Status adds the message text as it is, without escapeText.
     */
    public void setEscapeHTMLText(boolean isEscapeHTMLText) {
        this.isEscapeHTMLText = isEscapeHTMLText;
    }
}
