/*
 * Checks that building a NewPrintFormsProcessor over the test repository runs the form's
 * initializers into its instance document. It also checks that deleting forms/relations.object.xml
 * from a copy of the repository leaves them unrun. Both tests use context, which builds a
 * DocbasePrintFormsContext on fixed object ids, with an AdaptorContext on the same session manager
 * and repository.
 */
package com.seldevia.xforms.engine.docbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.docbase.DocbaseAdaptorConfigurationService;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;

import java.io.File;
import java.util.Locale;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NewPrintFormsProcessorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void runsTheInitializersOnTheInstanceOfTheOdfLayout() throws Exception
	{
		NewPrintFormsProcessor processor = new NewPrintFormsProcessor(context(TestRepository.open(temp)));

		assertTrue(processor.isInitializerExecuted());
		JXPathContext instance = JXPathContext.newContext(processor.getInstanceDocument());
		assertEquals("Mr. Smith", instance.getValue("/order/customer"));
		assertEquals("fr", instance.getValue("/order/country"));
	}

	@Test
	public void aFormWithoutItsSchemaRunsNoInitializer() throws Exception
	{
		// The test works on a copy so the deletion does not touch the repository the other tests
		// open.
		File repository = TestRepository.copy(temp, new File(TestRepository.class.getResource("/repository").toURI()));
		// The test fails here if the file did not exist.
		assertTrue(new File(repository, "forms/relations.object.xml").delete());

		assertFalse(new NewPrintFormsProcessor(context(TestRepository.open(repository))).isInitializerExecuted());
	}

	private static DocbasePrintFormsContext context(IDfSessionManager sessionManager)
	{
		// The adaptor configuration service and the print context share one session manager and
		// repository name.
		AdaptorContext adaptors = new AdaptorContext(new DocbaseAdaptorConfigurationService(sessionManager, TestRepository.DOCBASE), sessionManager,
			TestRepository.DOCBASE);
		return new DocbasePrintFormsContext(new DfId("0900000000000003"), new DfId("0900000000000001"), sessionManager, TestRepository.DOCBASE,
			adaptors, true, false, Locale.ENGLISH, true, null, null);
	}
}
