/*
 * Checks the form template cache and the template id cache, both held in a shared cache manager. A
 * template read through the handler is served as the same cached value until its schema object is
 * saved. Each getTemplateDoc call hands back a separate document. The id cache returns the same
 * value for a name until the form with that name changes. Setup clears the caches and switches
 * common cache properties on, and teardown switches them off again so other tests are not
 * affected.
 */
package com.seldevia.xforms.engine.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.emc.documentum.bpm.infra.cache.extension.CacheManagerFactory;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.xforms.TestRepository;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XFormsTemplateCacheTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private IDfSessionManager sessionManager;

	/**
	 * The key combines the form id, the locale and a flag, and it must match what the handler
	 * stores under.
	 */
	private final XFormsCacheKey key = new XFormsCacheKey("0900000000000001", Locale.ENGLISH, true);

	@Before
	public void switchTheCacheOn() throws Exception
	{
		sessionManager = TestRepository.open(temp);
		CacheManagerFactory.getCacheManager().getCache(XFormsCacheManager.CACHE_NAME_FORMS_TEMPLATE_CACHE).removeAll();
		// The cache is switched on for this class's tests only; switchTheCacheOff undoes it after
		// each one.
		XFormsCacheManager.getInstance().setCommonCacheProperties(Integer.valueOf(1), null);
	}

	@After
	public void switchTheCacheOff()
	{
		XFormsCacheManager.getInstance().setCommonCacheProperties(null, null);
	}

	@Test
	public void servesTheTemplateFromTheCacheUntilItsSchemaIsSaved() throws Exception
	{
		IXFormsTemplateCacheValue first = read();
		// A second read returns the same cached value object.
		assertSame(first, read());
		Document template = first.getTemplateDoc(Locale.ENGLISH, true);
		// Each call returns a separate document, so a caller can change it without touching the
		// cached copy.
		assertNotSame(template, first.getTemplateDoc(Locale.ENGLISH, true));
		// The template's model names its schema by the "docbase:" prefix and the schema object's
		// id.
		assertEquals("docbase:0900000000000002",
			template.getElementsByTagNameNS("http://www.w3.org/2002/xforms", "model").item(0).getAttributes().getNamedItem("dmxfm:schemaId").getNodeValue());
		// The cached value also carries the widget map, with an entry for the customer field.
		assertNotNull(first.getLayoutWidgetMap().getWidgetBean("customer"));

		// Saving the schema object, even with no change, makes the next read build a new value.
		sessionManager.getSession(TestRepository.DOCBASE).getObject(new DfId("0900000000000002")).save();
		IXFormsTemplateCacheValue refreshed = read();
		assertNotSame(first, refreshed);
		// The new value reports the schema's stamp after that one save.
		assertEquals(1, refreshed.getSchemaIVStamp());
	}

	@Test
	public void templateIdCacheServesAHitAndReadsAgainWhenTheNameMovesToAnotherForm() throws Exception
	{
		// The id cache is separate from the template cache cleared in setup, so it is cleared
		// here.
		CacheManagerFactory.getCacheManager().getCache(XFormsCacheManager.CACHE_NAME_FORMS_TEMPLATE_ID_CACHE).removeAll();
		IXFormsCacheValue first = templateId("trip");
		assertEquals("0900000000000071", first.getObject());
		assertSame(first, templateId("trip"));
		assertSame(first, templateId("trip"));

		IDfSession session = sessionManager.getSession(TestRepository.DOCBASE);
		// The name is moved off the cached form first, and only then given to another form.
		rename(session, "0900000000000071", "old trip");
		rename(session, "0900000000000074", "trip");
		// The lookup reads again and finds the form that now has the name.
		assertEquals("0900000000000074", templateId("trip").getObject());
	}

	private static void rename(IDfSession session, String id, String name)
	{
		IDfSysObject form = (IDfSysObject) session.getObject(new DfId(id));
		form.setString("object_name", name);
		form.save();
	}

	private IXFormsCacheValue templateId(String name) throws Exception
	{
		// A new handler is made for each call; any identity between results therefore comes from
		// the shared cache, not from the handler.
		return new XFormsTemplateIdCacheHandler(name, sessionManager, TestRepository.DOCBASE).getXFormsCacheValue();
	}

	private IXFormsTemplateCacheValue read() throws Exception
	{
		return (IXFormsTemplateCacheValue) new XFormsTemplateCacheHandler(key, sessionManager, TestRepository.DOCBASE).getXFormsCacheValue();
	}
}
