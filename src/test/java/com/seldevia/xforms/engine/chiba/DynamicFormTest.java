/*
 * Drives a ChibaProcessor over the trip form with posted requests, then checks the rendered HTML
 * and the instance document. Each test opens the processor through open, or through
 * TestProcessors.open directly, and that renders once into html. The helpers country, row and
 * trigger find the generated aliases (d_ for data, t_ for triggers) by regex in the current html.
 * So render must run again after each process call before aliases are looked up or output is
 * checked.
 */
package com.seldevia.xforms.engine.chiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.tools.util.DOMUtility;
import com.seldevia.xforms.TestRepository;

import java.io.StringWriter;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The trip form (test repository object 0900000000000071, schema trip.xsd) over the trip instance
 * 0900000000000073: a select filled by the properties adaptor from the region, a read-only table
 * filled on demand by an executeAdaptor action, a read-only catalog of the same rows hidden once a
 * destination is chosen, a repeat of stops and a note hidden outside Europe.
 */
public class DynamicFormTest
{
	private static final String FORM = "0900000000000071";
	private static final String INSTANCE = "0900000000000073";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ChibaProcessor processor;
	/**
	 * The last rendering of processor. It is the text every alias helper searches, and it goes
	 * stale until render runs after a process call.
	 */
	private String html;

	@Test
	public void selectIsFilledByItsAdaptorAndRefilledWhenItsInputChanges() throws Exception
	{
		open(false);
		assertNotNull(html, country("fr"));
		assertNull(html, country("jp"));

		// Finds the region field by its rendered value europe and posts asia to it; the options
		// are only checked after rendering again.
		processor.process(TestProcessors.request(alias("name=\"(d_\\w+)\" value=\"europe\""), "asia"));

		render();
		assertNotNull(html, country("jp"));
		assertNull(html, country("fr"));
	}

	@Test
	public void initializersFillANewForm() throws Exception
	{
		open(true);
		assertEquals("Mr. SmithSmith", value("traveller"));
	}

	@Test
	public void executeAdaptorActionRunsTheTableAdaptorAgain() throws Exception
	{
		open(false);
		assertNull(html, row("fr"));

		// a trigger bound to the instance of another model
		processor.process(TestProcessors.request(trigger("Look up"), "Look up"));
		render();
		assertNotNull(html, row("fr"));

		// One request both changes the region and fires Show destinations; the region alias comes
		// from the html rendered after Look up.
		processor.process(TestProcessors.request(alias("name=\"(d_\\w+)\" value=\"europe\""), "asia", trigger("Show destinations"), "Show destinations"));

		render();
		assertNotNull(html, row("jp"));
		assertNull(html, row("fr"));
	}

	@Test
	public void readOnlyTableListsTheRowsAndWritesTheSelectedKey() throws Exception
	{
		open(false);
		processor.process(TestProcessors.request(trigger("Show destinations"), "Show destinations"));
		render();
		assertTrue(html, html.contains("<td>Germany</td>"));
		assertTrue(html, html.contains("value=\"Germany\" disabled"));

		// row gives the alias of the radio whose value is de; posting de to it writes the key into
		// destination.
		processor.process(TestProcessors.request(row("de"), "de"));

		assertEquals("de", value("destination"));
		render();
		assertTrue(html, html.contains("value=\"de\" checked"));
		assertFalse(html, html.contains("<table id=\"catalog\""));
	}

	@Test
	public void repeatRowIsDeletedAtTheIndexAndInsertedWithItsItems() throws Exception
	{
		open(false);
		// Posts index 1 for the repeat s_lines together with the Remove stop trigger. Afterwards
		// one line remains, and its item is jp.
		processor.process(TestProcessors.request("s_lines", "1", trigger("Remove stop"), "Remove stop"));
		assertEquals(1, processor.getInstanceDocument().getElementsByTagName("line").getLength());
		assertEquals("jp", value("item"));

		processor.process(TestProcessors.request(trigger("Add stop"), "Add stop"));

		assertEquals(2, processor.getInstanceDocument().getElementsByTagName("line").getLength());
		render();
		// split with limit -1 yields one more piece than there are matches, so subtracting 1
		// counts them. For example, two matches give 3 pieces. The result 2 means both rows, the
		// inserted one included, show Japan selected.
		assertEquals(html, 2, html.split("<option value=\"jp\" selected>Japan</option>", -1).length - 1);
	}

	@Test
	public void controlsDependOnTheRegionThroughTheAdaptorInputAndTheHiddenExpression() throws Exception
	{
		open(false);
		assertTrue(html, html.contains("Prices in euro"));
		// The ids go through a TreeSet so the comparison does not depend on the order of the
		// returned collection.
		assertEquals("[country, destinations, euro, region]", new TreeSet<String>(processor.getDependentControlIds("region")).toString());

		processor.process(TestProcessors.request(alias("name=\"(d_\\w+)\" value=\"europe\""), "asia"));

		render();
		assertFalse(html, html.contains("Prices in euro"));
	}

	@Test
	public void aDataSourceMissingItsRequiredInputShowsItsMessageAndTheOthersStillFill() throws Exception
	{
		// Opens form 0900000000000074 directly, since open is fixed to FORM.
		processor = TestProcessors.open(TestRepository.open(temp), "0900000000000074", INSTANCE, false, false);
		render();
		assertTrue(html, html.contains("Required parameter: customer not found."));
		assertNotNull(html, country("fr"));
		// Unlike the trip form, only country and region depend on region here.
		assertEquals("[country, region]", new TreeSet<String>(processor.getDependentControlIds("region")).toString());
	}

	private void open(boolean isNew) throws Exception
	{
		processor = TestProcessors.open(TestRepository.open(temp), FORM, INSTANCE, false, isNew);
		render();
	}

	private void render() throws Exception
	{
		StringWriter writer = new StringWriter();
		processor.render(writer, null);
		html = writer.toString();
	}

	private String value(String name) throws Exception
	{
		Document data = processor.getInstanceDocument();
		// Reads the first element of that tag name anywhere in the instance.
		return DOMUtility.getContent(data.getElementsByTagName(name).item(0));
	}

	private String country(String key)
	{
		// Matches the Country select only when an option with the key follows the empty first
		// option and any earlier options. It yields the select's alias, or null when the key is
		// not offered.
		return alias("<label>Country</label><select name=\"(d_\\w+)\"><option value=\"\"></option>(?:<option[^>]*>\\w+</option>)*<option value=\"" + key + "\"");
	}

	private String row(String key)
	{
		return alias("type=\"radio\" name=\"(d_\\w+)\" value=\"" + key + "\"");
	}

	private String trigger(String label)
	{
		return alias("type=\"submit\" name=\"(t_\\w+)\" value=\"" + label + "\"");
	}

	private String alias(String regex)
	{
		Matcher matcher = Pattern.compile(regex).matcher(html);
		// Group 1 is the alias; null when nothing matches, which the assertNull checks rely on.
		return matcher.find() ? matcher.group(1) : null;
	}
}
