/*
 * Checks two workflow history data-source adaptors against the fixture workflow described below:
 * "runtimeHistory" lists one item per work item, and "auditHistory" lists only the audit events
 * whose names are passed as inputs with the value "true". Each test opens the repository in a
 * fresh temporary folder and builds a form context from it. Every run goes through execute, which
 * looks the adaptor up by name in that context, runs it through a DataSourceAdaptorExecutor and
 * wraps the resulting document in JXPath so the assertions can be XPath queries.
 */
package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import static org.junit.Assert.assertEquals;

import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.adaptor.datasource.DataSourceAdaptorExecutor;
import com.seldevia.xforms.engine.chiba.ChibaParameterBuilder;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Workflow 4d00000000000001 has a finished work item at "start" (dmadmin) and an acquired one at
 * "review" (clerk), and three audit entries: dm_startworkflow, dm_completedworkitem, dm_addnote.
 */
public class TaskHistoryAdaptorsTest
{
	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so the repository opened
	 * in it does not carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private DocbaseXFormsContext context;

	@Before
	public void openRepository() throws Exception
	{
		// Every adaptor call in a test shares this context.
		context = TestRepository.formContext(TestRepository.open(temp));
	}

	@Test
	public void listsTheWorkItemsOfTheWorkflow() throws Exception
	{
		JXPathContext history = execute("runtimeHistory", inputs());

		// There is one item per work item, so two for the fixture workflow.
		assertEquals(2, ((Number) history.getValue("count(/taskruntimehistory_info/item)")).intValue());
		assertEquals("Finished:", history.getValue("/taskruntimehistory_info/item[targetName='start']/eventName"));
		assertEquals("dmadmin", history.getValue("/taskruntimehistory_info/item[targetName='start']/performerName"));
		assertEquals("Acquired:", history.getValue("/taskruntimehistory_info/item[targetName='review']/eventName"));
		// The adaptor writes dates as GMT with an offset, so the expectation passes the
		// repository's local time through gmt rather than comparing it as written.
		assertEquals(gmt("03/01/2024 09:30:00"), history.getValue("/taskruntimehistory_info/item[targetName='review']/date"));
	}

	@Test
	public void listsTheAuditEventsAskedFor() throws Exception
	{
		Map<String, AdaptorInput> inputs = inputs();
		// An event flagged "true" is listed and one flagged "false" is left out, so two of the
		// three audit entries come back.
		inputs.put("dm_startworkflow", new AdaptorInput("dm_startworkflow", "true", false));
		inputs.put("dm_completedworkitem", new AdaptorInput("dm_completedworkitem", "true", false));
		inputs.put("dm_addnote", new AdaptorInput("dm_addnote", "false", false));

		JXPathContext history = execute("auditHistory", inputs);

		assertEquals(2, ((Number) history.getValue("count(/audithistory_info/item)")).intValue());
		assertEquals("dmadmin", history.getValue("/audithistory_info/item[event_name='dm_startworkflow']/user_name"));
		assertEquals(gmt("03/01/2024 09:30:00"), history.getValue("/audithistory_info/item[event_name='dm_completedworkitem']/time_stamp"));

		// This is a fresh map with only dm_addnote asked for. The other two events are absent
		// rather than "false", and they are still not listed.
		inputs = inputs();
		inputs.put("dm_addnote", new AdaptorInput("dm_addnote", "true", false));
		history = execute("auditHistory", inputs);
		assertEquals(1, ((Number) history.getValue("count(/audithistory_info/item)")).intValue());
		assertEquals("clerk", history.getValue("/audithistory_info/item[event_name='dm_addnote']/user_name"));

		inputs.put("dm_startworkflow", new AdaptorInput("dm_startworkflow", "true", false));
		inputs.put("dm_completedworkitem", new AdaptorInput("dm_completedworkitem", "true", false));
		List<Object> events = new ArrayList<Object>();
		// The iteration collects event names in document order, which lets the next assertion
		// check the order the adaptor emits.
		execute("auditHistory", inputs).iterate("/audithistory_info/item/event_name").forEachRemaining(events::add);
		assertEquals("in time order", Arrays.asList("dm_startworkflow", "dm_completedworkitem", "dm_addnote"), events);

		history = execute("auditHistory", inputs());
		// With no event flags at all, only workflowId is passed and no audit item is returned.
		assertEquals(0, ((Number) history.getValue("count(/audithistory_info/item)")).intValue());
	}

	/**
	 * Each call returns a new mutable map holding only the workflow id, so a test can add event
	 * flags without affecting other runs. LinkedHashMap keeps the inputs in insertion order.
	 */
	private static Map<String, AdaptorInput> inputs()
	{
		Map<String, AdaptorInput> inputs = new LinkedHashMap<String, AdaptorInput>();
		inputs.put("workflowId", new AdaptorInput("workflowId", "4d00000000000001", false));
		return inputs;
	}

	private JXPathContext execute(String adaptor, Map<String, AdaptorInput> inputs) throws Exception
	{
		// The null argument to ChibaParameterBuilder is passed as the tests pass it everywhere.
		return JXPathContext.newContext(new DataSourceAdaptorExecutor(context.getAdaptorContext().getAdaptor(adaptor),
			new AdaptorSpec("datasource", adaptor, inputs), new ChibaParameterBuilder(null), context).execute());
	}

	/** A repository time (local time zone) as the adaptors write it: GMT with the offset. */
	private static String gmt(String repositoryTime) throws Exception
	{
		// "Z" writes the offset as +0000 once the zone is GMT. For example, "03/01/2024 09:30:00"
		// parsed in a GMT+1 default zone formats as "2024-03-01T08:30:00+0000".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(repositoryTime));
	}
}
