package com.seldevia.tools.datamodel;

import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Schema;

/**
 * The data model of a form: its schema and the declaration of the root element of its data.
 */
public interface IDataModel
{
	public Schema getSchema();

	/**
	 * The element whose instance holds the form data; DataModelImpl uses the first global element.
	 */
	public ElementDecl getDataRootControl();
}
