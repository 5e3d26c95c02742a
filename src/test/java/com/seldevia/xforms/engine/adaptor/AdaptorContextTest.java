/*
 * Checks how an AdaptorContext built over the test repository resolves adaptors by name for the
 * order form template.
 */
package com.seldevia.xforms.engine.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.docbase.DocbaseAdaptorConfigurationService;
import com.seldevia.xforms.engine.adaptor.datasource.prop.PropertiesDataSourceAdaptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdaptorContextTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void createsPublicAndFormLocalAdaptorsFromTheRepository() throws Exception
	{
		IDfSessionManager sessionManager = TestRepository.open(temp);
		AdaptorContext context = new AdaptorContext(new DocbaseAdaptorConfigurationService(sessionManager, TestRepository.DOCBASE), sessionManager,
			TestRepository.DOCBASE);
		context.setFormTemplateId("0900000000000001");

		// A plain name gives the public adaptor, and a dot-prefixed name gives the one belonging
		// to the current form template. Their different descriptions tell them apart.
		AdaptorInfo shared = context.getAdaptor("countries");
		AdaptorInfo local = context.getAdaptor(".countries");

		assertEquals("Countries", shared.getConfiguration().getDescription());
		assertEquals("Countries of the order form", local.getConfiguration().getDescription());
		assertTrue(local.getImplementation() instanceof PropertiesDataSourceAdaptor);
		// A second lookup returns the same instance, so the context reuses an adaptor it has
		// created.
		assertSame(local, context.getAdaptor(".countries"));

		// After repository object 0800000000000002 is saved, the next lookup yields a new
		// instance, so the reuse does not outlast a save of that object.
		sessionManager.getSession(TestRepository.DOCBASE).getObject(new DfId("0800000000000002")).save();
		assertNotSame(local, context.getAdaptor(".countries"));
	}
}
