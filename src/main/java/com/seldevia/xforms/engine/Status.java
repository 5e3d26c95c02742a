package com.seldevia.xforms.engine;

import com.seldevia.tools.util.XMLUtility;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Convenience class for maintaining status messages for xforms form errors and display.
 * Two use-case: (1) post-submission errors from document content repository or xforms
 * server. Errors are also added to render-path. (2) pre-submission errors from browser
 * or xforms front-end. Errors are also added to render-path.
 */
public class Status
{
	private Element statusElement;
	private static final String STATUS = "status";
	private static final String LABEL = "label";
	private static final String MESSAGE = "message";
	private static final String BODY = "body";
	// ErrorMap is of the form <ErrorType, <Identifier, StatusError>>
	private Map<StatusError.ErrorType, Map<String, StatusError>> errorMap;

	/**
	 * Reuses the first <status> under the first <body> of the root element, creating either one
	 * when missing. Several Status objects on one document therefore share one element, and each
	 * constructor replaces its label.
	 */
	public Status(String statusLabel, Document doc)
	{
		statusElement = findStatus(doc);
		if (statusElement == null)
		{
			statusElement = createStatusElement(doc);
		}
		setLabel(statusLabel);
		// One table is created per ErrorType up front, so errorMap.get never returns null for an
		// enum value in the loops below.
		errorMap = new Hashtable<StatusError.ErrorType, Map<String, StatusError>>();

		for (StatusError.ErrorType et: StatusError.ErrorType.values()) {
			errorMap.put(et, new Hashtable<String,StatusError>());
		}
	}

	private void addMessage(String message)
	{
		XMLUtility.createCDATAElement(statusElement, MESSAGE, message);
	}

	/**
	 * Only the <message> elements are removed; errorMap is kept, so the next add or remove prints
	 * them again.
	 */
	public void clear()
	{
		XMLUtility.removeAll(statusElement, MESSAGE);
	}

	public void addError(StatusError error)
	{
		StatusError.ErrorType type = error.getType();
		// This calls returns the <String, StatusError> hashtable corresponding to the "type".
		Map<String, StatusError> errors = errorMap.get(type);
		if(errors != null)
		{
			// Errors are keyed by ID within their type. A second error with the same type and ID
			// replaces the first, while equal IDs under different types are kept apart.
			errors.put(error.getID(),error);
		}
		// After every change the <message> children are rebuilt from errorMap, so the element
		// always mirrors the map.
		reprintErrors();
	}

	private void reprintErrors()
	{
		clear(); // First remove the existing messages
		// errorMap holds one table per error type, so walk every type.
		for (StatusError.ErrorType et: StatusError.ErrorType.values()) {
			Map<String, StatusError> errors = errorMap.get(et);
			// Types print in enum declaration order. Within a type, Hashtable order is unspecified
			// and need not match insertion order.
			for (String s: errors.keySet()) {
				String error_msg =errors.get(s).getMessage();
				// Escape HTML unless the error asked not to
				if (errors.get(s).isEscapeHTMLText()) {
					error_msg = this.escapeText(error_msg);
				}
				addMessage(error_msg);
			}
		}
	}
	
	/**
	 * Removes the ID from every type, not just one.
	 */
	public void removeError(String id){
		// errorMap holds one table per error type, so walk every type.
		for (StatusError.ErrorType et: StatusError.ErrorType.values()) {
			Map<String, StatusError> errors = errorMap.get(et);
			if(errors.containsKey(id)){
				errors.remove(id);
			}
		}
		reprintErrors();
	}

	public void removeError(StatusError.ErrorType type, String id)
	{
		Map<String, StatusError> errors = errorMap.get(type);
		if(errors != null)
		{
			errors.remove(id);
		}
		reprintErrors();
	}

	public void removeError(StatusError.ErrorType type){
		Map<String, StatusError> errors = errorMap.get(type);
		if(errors != null)
		{
			errors.clear();
		}
		reprintErrors();
	}

	public void removeAllErrors() {
		// errorMap holds one table per error type, so walk every type.
		for (StatusError.ErrorType et: StatusError.ErrorType.values()) {
			Map<String, StatusError> errors = errorMap.get(et);
			errors.clear();
		}
		reprintErrors();
	}

	/*
	 * Convenience method for setting the label of a <status> element in an xforms document.
	 */
	private void setLabel(String statusLabel)
	{
		XMLUtility.removeAll(statusElement, LABEL);
		XMLUtility.createCDATAElement(statusElement, LABEL, statusLabel);
	}

	/*
	 * Convenience method for building the <status> element in an xforms document.
	 */
	private static Element createStatusElement(Document doc)
	{
		Element body = XMLUtility.findFirstChild(doc.getDocumentElement(), BODY);
		if (body == null)
		{
			body = XMLUtility.createElement(doc.getDocumentElement(), BODY);
		}
		return XMLUtility.createElement(body, STATUS);
	}

	/*
	 * Convenience method to locate the <status> element in an xforms document.
	 */
	private static Element findStatus(Document doc)
	{
		Element body = XMLUtility.findFirstChild(doc.getDocumentElement(), BODY);
		if (body != null)
		{
			return XMLUtility.findFirstChild(body, STATUS);
		}
		return null;
	}

	public Element getStatusElement()
	{
		return statusElement;
	}

	private String escapeText(String text) {
        String escText = text;
        // Null or empty text is returned unchanged. For example, "a\r\nb" becomes "a<br>b".
        if (text != null && text.length() > 0) {
            StringBuffer buf = new StringBuffer(text.length() + 16);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '&')
                   buf.append("&amp;");
                else if (c == '>')
                   buf.append("&gt;");
                else if (c == '<') {
                   // A "<br>" in any letter case is kept as a lowercase line break; i += 3 plus
                   // the loop step skips its four characters. For example, "a<BR>b" becomes
                   // "a<br>b", while "a<b" becomes "a&lt;b".
                   if (text.substring(i).toLowerCase().startsWith("<br>")) {
                      buf.append("<br>");
                      i += 3;
                   }
                   else
                      buf.append("&lt;");
                }
                else if (c == '\r')
                    ; // carriage returns are dropped
                else if (c == '\n')
                    buf.append("<br>");
                else if (c == '"')
                    buf.append("&quot;");
                else
                   buf = escapeMoreChars(c, buf);
            }
            escText = buf.toString();
        }
        return escText;
    }



	/**
	 * Each listed character becomes its numeric reference, for example '(' becomes "&#40;"; any
	 * other character is appended as it is.
	 */
	private StringBuffer escapeMoreChars(char c, StringBuffer buf) {
        if (c == '\'')
            buf.append("&#39;");
        else if (c == '%')
            buf.append("&#37;");
        else if (c == '(')
            buf.append("&#40;");
        else if (c == ')')
            buf.append("&#41;");
        else if (c == '+')
            buf.append("&#43;");
        else if (c == ';')
            buf.append("&#59;");
        else if (c == '{')
            buf.append("&#123;");
        else if (c == '}')
            buf.append("&#125;");
        else
            buf.append(c);
        return buf;
    }
}
