/*
 * Checks two initializer adaptors run the way the engine fills a new form item: "title" puts "Mr.
 * " before a string value, and "now" produces the current time for a dateTime or the local date
 * for a date. The date case switches the default time zone to the two extreme offsets and restores
 * it afterwards.
 */
package com.seldevia.xforms.engine.adaptor.initializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.tools.adaptor.AdaptorInput;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitializersTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void prefixAndCurrentDateTime() throws Exception
	{
		AdaptorContext adaptors = TestRepository.formContext(TestRepository.open(temp)).getAdaptorContext();

		assertEquals(Arrays.asList("Mr. Smith"), initialize(adaptors, "title", "Smith", "string"));

		// The lower bound is cut to whole seconds because the returned text carries no
		// milliseconds. For example, 1700000000123 becomes 1700000000000, so a value written in
		// the same second still passes.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// The "now" initializer is given a null value and produces the time itself.
		String now = (String) initialize(adaptors, "now", null, "dateTime").get(0);
		long time = OffsetDateTime.parse(now).toInstant().toEpochMilli();
		assertTrue(now, time >= before && time <= System.currentTimeMillis());

		// a date is the local date; one of the two zones is on another day than GMT at any time
		TimeZone zone = TimeZone.getDefault();
		try
		{
			for (String id : new String[] { "GMT+14:00", "GMT-12:00" })
			{
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// The expected date is taken from the same default zone that the adaptor is asked
				// to use.
				assertEquals(id, Arrays.asList(LocalDate.now().toString()), initialize(adaptors, "now", null, "date"));
			}
		}
		finally
		{
			// The original default zone is put back even if an assertion fails, so later tests do
			// not run in an extreme zone.
			TimeZone.setDefault(zone);
		}
	}

	/** Runs the initializer adaptor on one value as the engine does for a new form's item. */
	private static List<?> initialize(AdaptorContext adaptors, String adaptor, String value, String datatype) throws Exception
	{
		AdaptorSpec spec = new AdaptorSpec("initializer", adaptor, new HashMap<String, AdaptorInput>());
		// The executor is given a one-element list holding the value, which may be null, and
		// returns the list it produces.
		return new InitializerExecutor(adaptors.getAdaptor(adaptor), spec, null, null).execute(Arrays.asList(value), datatype);
	}
}
