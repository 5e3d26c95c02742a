/*
 * Schema that accepts every document: validation reports no errors, no XPaths are defined, and no
 * element is nillable or required.
 */
package com.seldevia.xforms.engine.schema;

import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.xforms.engine.XFormsProcessorException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.exolab.castor.xml.schema.Annotated;
import org.w3c.dom.Document;

/**
 * The NULL Schema Implementation. 
 * Performs no validation and defines no XPaths.
 */

public class NullSchema implements Schema {

	public String getId() {
		return null;
	}

	/**
	 * A new empty set on each call, so a caller may add to it without changing later results.
	 */
	public Set<ValidatorError> validate(Document document) throws XFormsProcessorException {
		return new HashSet<ValidatorError>();
	}

	/**
	 * Returns no factory, so no schema-ordered element creation is offered.
	 */
	public AbstractFactory getElementFactory() {
		return null;
	}

	public boolean isNillable(String instanceXPath) {
		return false;
	}

	public Map<String, Annotated> getXPaths()
			throws XFormsProcessorException {
		return new HashMap<String, Annotated>();
	}

	public synchronized int getMinOccur(String xpath) throws XFormsProcessorException {
		return 0;
	}

	/**
	 * No data model is available, so callers get null here.
	 */
	public IDataModel getDataModel() throws XFormsProcessorException {
		return null;
	}

}
