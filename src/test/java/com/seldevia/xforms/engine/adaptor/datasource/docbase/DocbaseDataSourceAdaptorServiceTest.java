/*
 * Runs the repository's activities datasource adaptor for the order instance with one input, level
 * set to 2, and checks the XML it returns through JXPath.
 */
package com.seldevia.xforms.engine.adaptor.datasource.docbase;

import static org.junit.Assert.assertEquals;

import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.adaptor.datasource.DataSourceAdaptorExecutor;
import com.seldevia.xforms.engine.chiba.ChibaParameterBuilder;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocbaseDataSourceAdaptorServiceTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void listsTheRowsOfTheConfiguredQuery() throws Exception
	{
		DocbaseXFormsContext context = TestRepository.formContext(TestRepository.open(temp));
		// The input map holds a single entry, keyed by the same name the AdaptorInput carries.
		AdaptorSpec spec = new AdaptorSpec("datasource", "activities", Collections.singletonMap("level", new AdaptorInput("level", "2", false)));

		// The adaptor is looked up by its plain name in the adaptor context that
		// TestRepository.formContext builds for the order form.
		DataSourceAdaptorExecutor executor = new DataSourceAdaptorExecutor(context.getAdaptorContext().getAdaptor("activities"), spec,
			new ChibaParameterBuilder(null), context);

		JXPathContext data = JXPathContext.newContext(executor.execute());
		List<Object> names = new ArrayList<Object>();
		// iterate visits the matching nodes in document order, so the expected list also fixes the
		// order of the rows.
		data.iterate("/data/item/object_name").forEachRemaining(names::add);
		assertEquals(Arrays.asList("approve", "rework"), names);
		// a time column the output schema declares as xs:date is written as a date
		assertEquals("2024-03-01", data.getValue("/data/item[object_name='approve']/r_creation_date"));
	}
}
