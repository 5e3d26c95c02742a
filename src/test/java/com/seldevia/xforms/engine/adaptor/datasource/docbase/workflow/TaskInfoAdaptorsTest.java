/*
 * Checks the task-info adaptors that list the activities around a work item, using the fixture
 * graph described below. The next, forward, reject and previous adaptors are each run on a work
 * item id. Before each run, execute hands the adaptor the test's session manager and repository
 * name, then passes it a required taskId and an optional activityName. Results are read back
 * through XPath, and activity ids are collected in document order. One test reuses a single
 * adaptor instance for two work items to show that results do not carry over between calls.
 */
package com.seldevia.xforms.engine.adaptor.datasource.docbase.workflow;

import static org.junit.Assert.assertEquals;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.adaptor.AdaptorParameterImpl;
import com.seldevia.tools.adaptor.AdaptorParameterInfoImpl;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.adaptor.IDocbaseAdaptor;
import com.seldevia.xforms.engine.adaptor.datasource.IDataSourceAdaptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The work item sits at "review" of start -> review -> approve, with a reject link review -> rework;
 * another one sits at "rework", with a link rework -> start and a reject link rework -> approve.
 */
public class TaskInfoAdaptorsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * This id is the work item at "review".
	 */
	private static final String REVIEW = "4a00000000000001";
	/**
	 * This id is the work item at "rework".
	 */
	private static final String REWORK = "4a00000000000003";

	private IDfSessionManager sessionManager;

	@Before
	public void openRepository() throws Exception
	{
		sessionManager = TestRepository.open(temp);
	}

	@Test
	public void listsTheNextActivitiesAndTheirPerformers() throws Exception
	{
		// From "review", the next activities are the forward "approve" and the reject "rework", so
		// there are two items.
		JXPathContext next = execute(new NextTaskInfoAdaptor(), REVIEW);
		assertEquals(2, ((Number) next.getValue("count(/task_info/item)")).intValue());
		assertEquals("Approve the order", next.getValue("/task_info/item[activityId='4c00000000000003']/taskName"));
		// Several performers of one activity appear as a single comma-separated string.
		assertEquals("manager, director", next.getValue("/task_info/item[activityId='4c00000000000003']/performer"));
		assertEquals("3", next.getValue("/task_info/item[activityId='4c00000000000003']/performerType"));
		// An activity with no performer shows this placeholder text instead of an empty value.
		assertEquals("(unassigned)", next.getValue("/task_info/item[activityId='4c00000000000004']/performer"));
	}

	@Test
	public void splitsForwardAndRejectActivitiesAndListsThePreviousOnes() throws Exception
	{
		// The forward and reject adaptors each keep only one of the two links that leave "review".
		assertEquals(Arrays.asList("4c00000000000003"), activityIds(execute(new NextForwardTaskInfoAdaptor(), REVIEW)));
		assertEquals(Arrays.asList("4c00000000000004"), activityIds(execute(new NextRejectTaskInfoAdaptor(), REVIEW)));
		JXPathContext previous = execute(new PrevTaskInfoAdaptor(), REVIEW);
		assertEquals(Arrays.asList("4c00000000000001"), activityIds(previous));
		// The previous activity is "start", and its performer is the user who finished it.
		assertEquals("dmadmin", previous.getValue("/task_info/item/performer"));
	}

	@Test
	public void anAdaptorCalledAgainListsOnlyTheActivitiesOfTheSecondWorkItem() throws Exception
	{
		NextForwardTaskInfoAdaptor forward = new NextForwardTaskInfoAdaptor();
		// The first run on "review" is discarded; it only leaves the adaptor in whatever state a
		// call leaves behind.
		execute(forward, REVIEW);
		// From "rework", the forward link leads to "start" (4c00000000000001). The result holds
		// that activity alone, with nothing left over from the "review" run.
		assertEquals(Arrays.asList("4c00000000000001"), activityIds(execute(forward, REWORK)));
		NextRejectTaskInfoAdaptor reject = new NextRejectTaskInfoAdaptor();
		execute(reject, REWORK);
		// The same check runs in the other direction: after running on "rework", the reject
		// adaptor on "review" lists only "rework".
		assertEquals(Arrays.asList("4c00000000000004"), activityIds(execute(reject, REVIEW)));
	}

	private static List<Object> activityIds(JXPathContext result)
	{
		List<Object> ids = new ArrayList<Object>();
		// The ids come back in document order, which is the order the assertions compare lists in.
		result.iterate("/task_info/item/activityId").forEachRemaining(ids::add);
		return ids;
	}

	private JXPathContext execute(IDataSourceAdaptor adaptor, String taskId) throws Exception
	{
		((IDocbaseAdaptor) adaptor).setSessionManager(sessionManager);
		((IDocbaseAdaptor) adaptor).setDocbaseName(TestRepository.DOCBASE);
		// Every call passes activityName as "rework" alongside the taskId, whichever work item is
		// asked about.
		IAdaptorParameter[] parameters = {new AdaptorParameterImpl(new AdaptorParameterInfoImpl("taskId", "string", true), taskId),
			new AdaptorParameterImpl(new AdaptorParameterInfoImpl("activityName", "string", false), "rework")};
		return JXPathContext.newContext(adaptor.execute(parameters));
	}
}
