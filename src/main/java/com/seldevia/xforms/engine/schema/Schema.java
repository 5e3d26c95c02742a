package com.seldevia.xforms.engine.schema;

import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.xforms.engine.XFormsProcessorException;

import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.exolab.castor.xml.schema.Annotated;
import org.w3c.dom.Document;

/**
 * Manages a W3C XML schema.
 *
 */
public interface Schema {

	/**
	 * Gets the ID of this schema.
	 * 
	 * @return the schema ID
	 */
	String getId();

	/**
	 * Validates the given document.
	 * 
	 * @param document
	 *            the document to validate against this schema
	 * @return set of any validation failures
	 * @throws XFormsProcessorException
	 *             - if any error occurs
	 */
	Set<ValidatorError> validate(Document document) throws XFormsProcessorException;

	/**
	 * Returns an instance of <code>AbstractFactory</code> for use with the
	 * JXPath library. This allows the path of the given document to
	 * automatically be mutated to follow the schema rules.
	 * 
	 * @return abstract factory
	 * @throws XFormsProcessorException
	 *             - if any error occurs
	 * @see #getXPaths()
	 */
	AbstractFactory getElementFactory() throws XFormsProcessorException;

	/**
	 * Returns all XPaths defined by this schema.
	 * 
	 * @return a map containing all xPaths defined by this schema
	 * @throws XFormsProcessorException
	 *             - if any error occurs
	 * @see #getElementFactory()
	 */
	Map<String, Annotated> getXPaths() throws XFormsProcessorException;

	/**
	 * Determines if the element at the given instance XPath is nillable.
	 * Elements can be nillable by either meeting one of the following
	 * conditions:
	 * <ul>
	 * <li>Element is explicitly nillable.</li>
	 * <li>Element is optional and does not have sibling element defined with a
	 * sequence.
	 * </ul>
	 * 
	 * @param instanceXPath
	 *            the Instance XPath
	 * @return true if the element is nillable; otherwise false.
	 */
	boolean isNillable(String instanceXPath);

	/**
	 * @return the number of min occurs for the document node identified by the
	 * 	given XPath.
	 * @throws XFormsProcessorException
	 *             - if any error occurs
	 */
	int getMinOccur(@SuppressWarnings("unused") String xpath) throws XFormsProcessorException;

	/**
	 * Returns a Data Model handler for the schema
	 * 
	 * @return DataModel handler if available for the schema
	 */
	IDataModel getDataModel() throws XFormsProcessorException;
	
}
