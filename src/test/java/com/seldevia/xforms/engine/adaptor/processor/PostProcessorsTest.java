/*
 * Runs post-submission document processors on order data and reports which folders the order
 * instance sits in afterwards. "moveToClosed" replaces the instance's folder with the Closed
 * cabinet. "linkToState" adds a folder named by the state in the data and keeps the original one.
 * "fileInClosed" links only once even when the form is saved twice. Each check opens the
 * repository, builds a form context and one executor, runs the executor once per save, and then
 * reads the instance's folder ids in index order.
 */
package com.seldevia.xforms.engine.adaptor.processor;

import static org.junit.Assert.assertEquals;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.xml.FormsXMLUtil;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.chiba.ChibaParameterBuilder;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The order instance lies in the cabinet /Open (0c00000000000001); /Closed is 0c00000000000002.
 */
public class PostProcessorsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void movesTheInstanceToTheLocation() throws Exception
	{
		// After the move, only the Closed cabinet is left.
		assertEquals(Arrays.asList("0c00000000000002"), folderIdsAfter("moveToClosed", 1));
	}

	@Test
	public void linksTheInstanceToTheLocationNamedByTheFormData() throws Exception
	{
		// Linking keeps the original Open cabinet first and adds Closed after it.
		assertEquals(Arrays.asList("0c00000000000001", "0c00000000000002"), folderIdsAfter("linkToState", 1));
		// no state in the data: no such folder, and the instance stays where it is
		assertEquals(Arrays.asList("0c00000000000001"), folderIdsAfter("linkToState", 1, "<order/>"));
	}

	@Test
	public void documentPostProcessorLinksTheInstanceOnceWhenSavedAgain() throws Exception
	{
		// Two saves still leave exactly two folders, so the second save adds no duplicate link.
		assertEquals(Arrays.asList("0c00000000000001", "0c00000000000002"), folderIdsAfter("fileInClosed", 2));
	}

	/** Runs the post-submission adaptor on the order data, once a save, and returns the instance's folder ids. */
	private List<String> folderIdsAfter(String adaptor, int saves) throws Exception
	{
		// The default data names the state "Closed".
		return folderIdsAfter(adaptor, saves, "<order><state>Closed</state></order>");
	}

	private List<String> folderIdsAfter(String adaptor, int saves, String data) throws Exception
	{
		IDfSessionManager sessionManager = TestRepository.open(temp);
		DocbaseXFormsContext context = TestRepository.formContext(sessionManager);
		// One executor is shared by all saves, so a repeated save runs through the same processor.
		DocumentProcessorExecutor executor = new DocumentProcessorExecutor(context.getAdaptorContext().getAdaptor(adaptor),
			new AdaptorSpec("postsubmission", adaptor, new HashMap<String, AdaptorInput>()), new ChibaParameterBuilder(null), context);

		for (int i = 0; i < saves; i++)
		{
			// Each save parses the data again, so each run gets its own document.
			executor.execute(FormsXMLUtil.parseDocument(new ByteArrayInputStream(data.getBytes("UTF-8"))));
		}

		// The instance is the one the form context points at, read again after the processor has
		// run.
		IDfSysObject instance = (IDfSysObject) sessionManager.getSession(TestRepository.DOCBASE).getObject(context.getInstanceId());
		List<String> folderIds = new ArrayList<String>();
		// The folder ids are collected by index, so the assertions also check their order.
		for (int i = 0; i < instance.getFolderIdCount(); i++)
		{
			folderIds.add(instance.getFolderId(i).getId());
		}
		return folderIds;
	}
}
