/*
 * Checks that the start-workflow post-processor, configured with a workflow template id, starts
 * exactly one workflow for a form instance even when it runs twice. The processor is given a form
 * context built directly on the instance id. Afterwards a repository query joins workflows to the
 * packages whose components include that instance, and each row must show the workflow name
 * "approval" and the package name "form".
 */
package com.seldevia.xforms.engine.adaptor.processor;

import static org.junit.Assert.assertEquals;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.adaptor.InitParamsConfiguration;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartWorkflowPostProcessorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void startsOneWorkflowForAnInstance() throws Exception
	{
		IDfSessionManager sessionManager = TestRepository.open(temp);
		// The first id is the instance that the query below looks for among package components.
		DocbaseXFormsContext context = new DocbaseXFormsContext(new DfId("0900000000000003"), new DfId("0900000000000001"), sessionManager,
			TestRepository.DOCBASE, null, false, false, Locale.ENGLISH, true, null, null);
		StartWorkflowPostProcessor processor = new StartWorkflowPostProcessor();
		// The only init parameter names the workflow template to start.
		processor.init(new InitParamsConfiguration("workflowTemplateId", "4b00000000000001"));

		processor.execute(null, context);
		// The second run on the same context must not start another workflow.
		processor.execute(null, context);

		IDfQuery query = new DfQuery();
		// "any" matches the instance id in any entry of the repeating component id attribute, so
		// each package holding the instance yields one row per workflow.
		query.setDQL("select w.object_name, p.r_package_name from dmi_package p, dm_workflow w where any p.r_component_id='0900000000000003' and p.r_workflow_id=w.r_object_id");
		IDfCollection started = query.execute(sessionManager.getSession(TestRepository.DOCBASE), IDfQuery.DF_READ_QUERY);
		int count = 0;
		while (started.next())
		{
			assertEquals("approval", started.getString("object_name"));
			assertEquals("form", started.getString("r_package_name"));
			count++;
		}
		// Exactly one row means one workflow with one package for the instance.
		assertEquals(1, count);
	}
}
