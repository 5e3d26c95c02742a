/*
 * The test class is itself the SchemaContent the validator reads. It loads order.xsd from the
 * classpath, and validate hands this object to a new SchemaValidator. The test must fill xpaths
 * from that same schema before validating, because getXPaths and isNillable read that field.
 */
package com.seldevia.xforms.engine.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.tools.datamodel.IDataModel;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.tools.util.XPathUtility;
import com.seldevia.xforms.engine.XFormsProcessorException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.exolab.castor.xml.schema.Annotated;
import org.exolab.castor.xml.schema.ElementDecl;
import org.junit.Test;
import org.w3c.dom.Document;

public class SchemaValidatorTest implements SchemaContent
{
	/**
	 * Null until the test method fills it, so isNillable would fail with a NullPointerException
	 * before that.
	 */
	private Map<String, Annotated> xpaths;

	@Test
	public void reportsThePathOfAnInvalidItem() throws Exception
	{
		xpaths = SchemaUtility.getXPaths(SchemaUtility.getSchema(getContent()));

		assertTrue(validate(parse("<order><customer>Ann</customer><quantity>3</quantity></order>")).isEmpty());

		Set<ValidatorError> errors = validate(parse("<order><customer>Ann</customer><quantity>many</quantity></order>"));
		assertTrue(errors.size() > 0);
		// Every reported error, not just the first, must carry the indexed path of the bad
		// quantity.
		for (ValidatorError error : errors)
		{
			assertEquals("/order[1]/quantity[1]", error.getXPath());
		}
	}

	private static Document parse(String xml) throws Exception
	{
		return DOMUtility.loadDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	public InputStream getContent()
	{
		// Each call opens a new stream on the schema resource.
		return getClass().getResourceAsStream("/order.xsd");
	}

	public String getId()
	{
		return "order";
	}

	public Set<ValidatorError> validate(Document document) throws XFormsProcessorException
	{
		return new SchemaValidator(this).validate(document);
	}

	public AbstractFactory getElementFactory()
	{
		return null;
	}

	public Map<String, Annotated> getXPaths()
	{
		return xpaths;
	}

	public boolean isNillable(String instanceXPath)
	{
		// The instance path is normalized with XPathUtility before lookup, because the map's keys
		// come from the schema.
		Annotated declaration = xpaths.get(XPathUtility.normalizePath(instanceXPath));
		// instanceof is false for null, so a path the schema does not declare counts as not
		// nillable.
		return declaration instanceof ElementDecl && ((ElementDecl) declaration).isNillable();
	}

	public int getMinOccur(String xpath)
	{
		// Every path reports a minimum occurrence of 0.
		return 0;
	}

	public IDataModel getDataModel()
	{
		return null;
	}
}
