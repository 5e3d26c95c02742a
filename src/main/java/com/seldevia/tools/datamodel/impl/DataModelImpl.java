/*
 * Wraps a schema as a form's data model and picks its root element once, in the constructor. A
 * null schema or a schema with no global element is rejected with a DataException, so both getters
 * return non-null values once an instance exists.
 */
package com.seldevia.tools.datamodel.impl;

import com.seldevia.tools.datamodel.DataException;
import com.seldevia.tools.datamodel.IDataModel;

import java.util.Iterator;

import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Schema;

/**
 * Data model over a schema; the first global element is the root of the form data.
 */
public class DataModelImpl implements IDataModel
{
	private Schema schema;
	private ElementDecl root;

	public DataModelImpl(Schema schema) throws DataException
	{
		// A null schema gives a null iterator, so one check covers both the missing schema and the
		// empty one.
		Iterator<ElementDecl> elements = (schema == null) ? null : schema.getElementDecls().iterator();
		if (elements == null || !elements.hasNext())
		{
			throw new DataException("The schema declares no global element.");
		}
		this.schema = schema;
		this.root = elements.next();
	}

	public Schema getSchema()
	{
		return this.schema;
	}

	public ElementDecl getDataRootControl()
	{
		return this.root;
	}
}
