/*
 * Checks that a CachedAdaptorContext returns the same configuration object for repeated lookups by
 * name, and a new one once the stored adaptor object has been saved. The cache lives in a shared
 * cache manager, so it is emptied before each test to keep entries from earlier tests from being
 * hit.
 */
package com.seldevia.xforms.engine.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.emc.documentum.bpm.infra.cache.extension.CacheManagerFactory;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.docbase.IDctmAdaptor;
import com.seldevia.xforms.engine.adaptor.CachedAdaptorContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XFormsAdaptorInfoCacheTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private IDfSessionManager sessionManager;

	@Before
	public void openRepository() throws Exception
	{
		sessionManager = TestRepository.open(temp);
		// The cache outlives the repository in the temporary folder, so entries left from another
		// test would be served without this.
		CacheManagerFactory.getCacheManager().getCache(XFormsCacheManager.CACHE_NAME_FORMS_APAPTOR_INFO_CACHE).removeAll();
	}

	@Test
	public void servesAdaptorConfigurationsFromTheCacheUntilTheObjectIsSaved() throws Exception
	{
		CachedAdaptorContext context = new CachedAdaptorContext(sessionManager, TestRepository.DOCBASE);
		IAdaptorConfiguration first = context.getAdaptorConfiguration("countries");
		// The second lookup is served from the cache, so it is the very same object.
		assertSame(first, context.getAdaptorConfiguration("countries"));

		// This is the stored object behind "countries". Saving it is what makes the next lookup
		// read it again.
		IDctmAdaptor stored = (IDctmAdaptor) sessionManager.getSession(TestRepository.DOCBASE).getObject(new DfId("0800000000000001"));
		stored.setDescription("Countries of the world");
		stored.save();
		IAdaptorConfiguration refreshed = context.getAdaptorConfiguration("countries");
		assertNotSame(first, refreshed);
		// The new object carries the description that was just saved.
		assertEquals("Countries of the world", refreshed.getDescription());
	}
}
