/*
 * Runs the JDBC "orders" data-source adaptor through the form engine's executor and checks the
 * rows it returns and how it fails. The default input is a customer name containing a single
 * quote. Each execution builds a new form context from the session manager opened before the test
 * and looks the adaptor up by name. One test edits the stored adaptor object so that later lookups
 * meet a driver class that does not exist.
 */
package com.seldevia.xforms.engine.adaptor.datasource.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorFailureType;
import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.docbase.IDctmAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.DataSourceAdaptorExecutor;
import com.seldevia.xforms.engine.chiba.ChibaParameterBuilder;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The "orders" adaptor (0800000000000011) reads an in-memory database filled by /orders.sql.
 */
public class JDBCDataSourceAdaptorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private IDfSessionManager sessionManager;

	@Before
	public void openRepository() throws Exception
	{
		sessionManager = TestRepository.open(temp);
	}

	@Test
	public void listsTheRowsForTheBoundInput() throws Exception
	{
		// The default input is "o'hara", so the quote in the bound value must not break the query.
		JXPathContext orders = JXPathContext.newContext(execute());

		List<Object> ids = new ArrayList<Object>();
		orders.iterate("/data/item/id").forEachRemaining(ids::add);
		// Row ids come back as strings in document order.
		assertEquals(Arrays.asList("1", "3"), ids);
		// The total keeps two decimal places as text rather than appearing as a number.
		assertEquals("42.00", orders.getValue("/data/item[id='3']/total"));
	}

	@Test
	public void aWrongDriverFailsToConnect() throws Exception
	{
		// This loads the repository object that stores the "orders" configuration, so a change
		// saved to it affects the following execute.
		IDctmAdaptor configuration = (IDctmAdaptor) sessionManager.getSession(TestRepository.DOCBASE).getObject(new DfId("0800000000000011"));
		Properties initParams = configuration.getInitParams();
		initParams.setProperty("driver", "org.example.NoSuchDriver");
		configuration.setInitParams(initParams);
		// The object must be saved first; otherwise the lookup inside execute would still see the
		// old driver.
		configuration.save();

		try
		{
			execute();
			fail();
		}
		catch (AdaptorException e)
		{
			// The connection failure is reported through the failure type, not a raw driver
			// exception.
			assertEquals(AdaptorFailureType.JDBC_CONNECTION_ERROR, e.getFailureType());
		}
	}

	@Test
	public void aMissingRequiredInputFailsBeforeTheQuery() throws Exception
	{
		try
		{
			// With no inputs at all, the adaptor rejects the call by parameter name before any
			// query runs.
			execute(Collections.<String, AdaptorInput>emptyMap());
			fail();
		}
		catch (AdaptorException e)
		{
			assertEquals("Required parameter: customer not found.", e.getMessage());
		}
	}

	@Test
	public void anEmptyRequiredInputFailsAndClosesTheConnection() throws Exception
	{
		try
		{
			// A required input that is present but empty fails with a different message from one
			// that is missing.
			execute(Collections.singletonMap("customer", new AdaptorInput("customer", "", false)));
			fail();
		}
		catch (AdaptorException e)
		{
			assertEquals("The input parameter customer is required.", e.getMessage());
		}
		// the in-memory database starts again from its script once no connection holds it
		listsTheRowsForTheBoundInput();
	}

	/**
	 * This runs the adaptor with the default customer input "o'hara".
	 */
	private Document execute() throws Exception
	{
		return execute(Collections.singletonMap("customer", new AdaptorInput("customer", "o'hara", false)));
	}

	private Document execute(Map<String, AdaptorInput> inputs) throws Exception
	{
		// A new form context is built for each call from the session manager opened before the
		// test.
		DocbaseXFormsContext context = TestRepository.formContext(sessionManager);
		AdaptorSpec spec = new AdaptorSpec("datasource", "orders", inputs);
		return new DataSourceAdaptorExecutor(context.getAdaptorContext().getAdaptor("orders"), spec, new ChibaParameterBuilder(null), context).execute();
	}
}
