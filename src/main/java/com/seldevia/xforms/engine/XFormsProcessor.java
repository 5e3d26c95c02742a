package com.seldevia.xforms.engine;

import com.seldevia.xforms.engine.event.XFormsTriggerEventListener;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.chiba.xml.xforms.ChibaBean;
import org.w3c.dom.Document;

/**
 * This interface defines the form processing functionality.
 */

public interface XFormsProcessor {
    
	/**
	 * Get the XForms document instance
	 *
	 * @return XFormsDocument XForms document Object
	 */
	public XFormsDocument getXFormsDocument();
	
	/**
	 * Process the request. The semantics of a request are very much client-dependent,
	 * as is whether that request warrants a response or not. The processor throws
	 * an exception if it encounters an error that prevents processing from continuing.
	 * If an event occurs during the processing of the request that is of interest to
	 * the client, the processor notifies any registered listeners.
	 *
	 * Generally, processing results in a new model being created. It is up to the client
	 * to provide a new model to sub-sequent processors.
	 *
	 * @param request Abstraction of the client request
	 * @exception	XFormsProcessorException 
	 */
	public void process(XFormsRequest request) throws XFormsProcessorException;
	
	/**
	 * Process the specified URL. This method is only applicable
	 * to "how do I?" - type sites where simulating user interaction
	 * is required to support static documents (HTML, DOC) that can only
	 * be realized once a response document has been received from a communication
	 * server in response to some event in the source document.
	 *
	 * @param uri URL that identifies the response
	 * @exception	XFormsProcessorException 
	 */
	public String process(String uri, XFormsRequest request) throws XFormsProcessorException;
	
	/**
	 * There are multiple ways to render this foramt. 
	 * @param writer  PrintWriter
	 * @param parameters a map for rendering, like submit /submit.jsp, table.properties ...
	 * @throws XFormsProcessorException
	 */
	public void render(Writer writer, Map parameters) throws XFormsProcessorException;
	
	
	/**
	 * Release any resources that were allocated when this instance was created.
	 *
	 */
	public void destroy();
	
	/**
	 * Adds a trigger event listener to the list of listeners.
	 *
	 * @param	listener	A listener instance
	 */
	public void addTriggerListener(XFormsTriggerEventListener listener);
	
	/**
	 * Removes a trigger event listener from the list of listeners.
	 *
	 * @param	listener	A listener instance
	 */
	public void removeTriggerListener(XFormsTriggerEventListener listener);
	
	/**
	 * Determine if the in-memory model has been modified. A dirty model
	 * indicates that the document has changed and that it should be
	 * re-persisted if changes are to be preserved. Processors that represent
	 * read-only forms always return false from this method.
	 *
	 * @return True if the in-memory model has changed since it was last
	 * created or refreshed, false otherwise.
	 */
	public boolean isDirty();
	
	/**
	 * Determine if the in-memory model is valid (complete and ready to
	 * be submitted). This is only applicable to forms that can be edited.
	 *
	 * @return True if the in-memory model is valid, false otherwise.
	 */
	public boolean isValid();

	/**
	 * Allow user to get ChibaBean for cached model document
	 *
	 * @return ChibaBean	
	 */
	public ChibaBean getChibaBean();

	/**
	 * Return the submission element id associated with the
	 * current model document.
	 *
	 * @return The submission id or null if none is specified
     * @exception	XFormsProcessorException 
	 */
	public String getSubmissionElementId() throws XFormsProcessorException;
	
	
	/**
	 * Return the instance document associated with this entry
	 *
	 * @return The instance document Object
     * @exception	XFormsProcessorException 
	 */
	public Document getInstanceDocument() throws XFormsProcessorException;
	
	/**
	 * Takes a repeat ID and returns a list of control IDs. AbstractXFormsProcessor leaves this
	 * method to its subclasses.
	 */
	public List<String> getDependentControlIds(String repeatId);
	
	/**
	 * Get form context object
	 *
	 * @return	XFormsContext	Form context object
	 */
	public XFormsContext getContext();
}
