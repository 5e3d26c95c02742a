/*
 * Checks that the "activityName" validator, run through a ValidatorExecutor with no inputs,
 * accepts a string value the query returns ("review") and rejects one it does not return
 * ("archive").
 */
package com.seldevia.xforms.engine.adaptor.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.chiba.ChibaParameterBuilder;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryResultValidatorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void acceptsOnlyAValueTheQueryReturns() throws Exception
	{
		DocbaseXFormsContext context = TestRepository.formContext(TestRepository.open(temp));
		// The adaptor is looked up by the name "activityName" and run with an empty input map.
		ValidatorExecutor executor = new ValidatorExecutor(context.getAdaptorContext().getAdaptor("activityName"),
			new AdaptorSpec("validator", "activityName", new HashMap<String, AdaptorInput>()), new ChibaParameterBuilder(null), context);

		assertTrue(executor.execute(Arrays.asList("review"), "string"));
		// A value that is not among the query results yields false rather than an exception.
		assertFalse(executor.execute(Arrays.asList("archive"), "string"));
	}
}
