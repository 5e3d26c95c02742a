/*
 * Checks that the properties data-source adaptor, once initialised with a file location, lists the
 * entries selected by a "context" parameter (two for "europe", each with a key and a display
 * text). It also checks that a missing file already fails in init, with its own failure type.
 */
package com.seldevia.xforms.engine.adaptor.datasource.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.AdaptorParameterImpl;
import com.seldevia.tools.adaptor.AdaptorParameterInfoImpl;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.xforms.engine.adaptor.InitParamsConfiguration;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Test;
import org.w3c.dom.Document;

public class PropertiesDataSourceAdaptorTest
{
	@Test
	public void listsTheItemsOfTheContext() throws Exception
	{
		PropertiesDataSourceAdaptor adaptor = new PropertiesDataSourceAdaptor();
		// The location is the only init parameter, and it names the properties file to read.
		adaptor.init(new InitParamsConfiguration("location", "/countries.properties"));
		IAdaptorParameter context = new AdaptorParameterImpl(new AdaptorParameterInfoImpl("context", "string", false), "europe");

		// A single optional "context" parameter set to "europe" selects the entries returned.
		Document result = adaptor.execute(new IAdaptorParameter[] { context });

		JXPathContext data = JXPathContext.newContext(result);
		assertEquals(2, ((Number) data.getValue("count(/data/item)")).intValue());
		assertEquals("Germany", data.getValue("/data/item[key='de']/display"));
	}

	@Test
	public void aMissingFileFailsTheInit()
	{
		try
		{
			// The failure comes from init itself, so execute is never reached.
			new PropertiesDataSourceAdaptor().init(new InitParamsConfiguration("location", "/missing.properties"));
			fail();
		}
		catch (AdaptorException e)
		{
			assertEquals(AdaptorFailureType.PROPERTIES_FILE_NOT_FOUND, e.getFailureType());
		}
	}
}
