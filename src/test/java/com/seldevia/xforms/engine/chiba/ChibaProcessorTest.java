/*
 * Drives the Chiba form processor for the order entry form over its instance: rendering to HTML,
 * applying requests, running validate and submit triggers, and saving. Before each test the
 * repository is opened and an editable processor is built and rendered. Field and trigger names in
 * a request are the aliases the processor wrote into the last render, found with regular
 * expressions on that HTML. The assertions then read the instance document, the dirty and valid
 * flags, and the stored content and folders of the instance.
 */
package com.seldevia.xforms.engine.chiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.event.XFormsTriggerEvent;
import com.seldevia.xforms.engine.event.XFormsTriggerEventListener;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The order entry form (test repository object 0900000000000061) over the order instance
 * 0900000000000003, built as a host builds it and rendered with the example's engine config and
 * stylesheet.
 */
public class ChibaProcessorTest
{
	/**
	 * The form template object to open.
	 */
	private static final String FORM = "0900000000000061";
	/**
	 * The stored instance the form edits.
	 */
	private static final String INSTANCE = "0900000000000003";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private IDfSessionManager sessionManager;
	private ChibaProcessor processor;
	/**
	 * This holds the output of the last render. Aliases are looked up in it, so it must be
	 * rendered again after any change that should show up.
	 */
	private String html;

	@Before
	public void open() throws Exception
	{
		sessionManager = TestRepository.open(temp);
		// Every test starts with an editable form; the read-only test reopens it.
		open(false);
	}

	private void open(boolean readOnly) throws Exception
	{
		// The processor is rendered at once so that aliases are available before the first
		// request.
		processor = TestProcessors.open(sessionManager, FORM, INSTANCE, readOnly, false);
		render();
	}

	@Test
	public void rendersEachFieldUnderItsAlias() throws Exception
	{
		assertTrue(html, html.contains("<label>Customer</label>"));
		assertNotNull(html, customer());
		// Data controls are named with a "d_" prefix. The capture group picks up the alias of the
		// country radio, and the stored "fr" is rendered as checked.
		assertNotNull(html, alias("type=\"radio\" name=\"(d_\\w+)\" value=\"fr\" checked>France"));
		assertNotNull(html, alias("type=\"radio\" name=\"(d_\\w+)\" value=\"de\">Germany"));
		// Triggers are named with a "t_" prefix.
		assertNotNull(html, alias("type=\"submit\" name=\"(t_\\w+)\" value=\"Save\""));
	}

	@Test
	public void requestChangesTheInstanceAndFiresTheTrigger() throws Exception
	{
		final List<String> heard = new ArrayList<String>();
		// The listener records every trigger id it hears and returns true.
		processor.addTriggerListener(new XFormsTriggerEventListener()
		{
			public boolean onTrigger(XFormsTriggerEvent event)
			{
				heard.add(event.getTriggerId());
				return true;
			}
		});

		// A single request sets the customer field and presses the "Ship to Germany" trigger. The
		// trigger sets the country to "de" and is heard under the id "germany".
		processor.process(TestProcessors.request(customer(), "Jones", alias("type=\"submit\" name=\"(t_\\w+)\" value=\"Ship to Germany\""), "Ship to Germany"));

		Document data = processor.getInstanceDocument();
		assertEquals("Jones", DOMUtility.getContent(data.getElementsByTagName("customer").item(0)));
		assertEquals("de", DOMUtility.getContent(data.getElementsByTagName("country").item(0)));
		assertEquals("[germany]", heard.toString());
		assertTrue(processor.isDirty());

		// with no trigger id given, the trigger comes from the request
		assertEquals("germany", processor.process(null, TestProcessors.request(alias("type=\"submit\" name=\"(t_\\w+)\" value=\"Ship to Germany\""), "Ship to Germany")));
	}

	@Test
	public void readOnlyFormShowsValuesAndTakesNoRequest() throws Exception
	{
		// In the read-only render there is no editable customer field, but the value still appears
		// as text.
		open(true);
		assertNull(html, customer());
		assertTrue(html, html.contains("Smith"));
		try
		{
			// Even an empty request is refused with an IllegalStateException, and the form stays
			// clean.
			processor.process(TestProcessors.request());
			fail();
		}
		catch (IllegalStateException e)
		{
			assertFalse(processor.isDirty());
		}
	}

	@Test
	public void validateAllActionReportsAnEmptyRequiredField() throws Exception
	{
		// The "check" trigger is returned and the form still counts as valid, although the
		// required field is empty.
		assertEquals("check", processor.process("check", TestProcessors.request(customer(), "")));

		assertTrue(processor.isValid());
		render();
		// The rendered page then shows a status block and an alert for the empty field.
		assertTrue(html, html.contains("<div class=\"status\">"));
		assertTrue(html, html.contains("<span class=\"alert\">"));
	}

	@Test
	public void emptyRequiredFieldBlocksTheSubmit() throws Exception
	{
		// With the required field empty, the "send" trigger returns null and the form is not
		// valid.
		assertNull(processor.process("send", TestProcessors.request(customer(), "")));

		assertFalse(processor.isValid());
		render();
		assertTrue(html, html.contains("<div class=\"status\">"));
		// The stored content still holds the old customer, so nothing was saved.
		assertTrue(content().contains("<customer>Smith</customer>"));
	}

	@Test
	public void filledFormIsSavedBetweenPreAndPostProcessing() throws Exception
	{
		// The edit alone marks the form dirty.
		processor.process(TestProcessors.request(customer(), "Jones"));
		assertTrue(processor.isDirty());

		// The "send" submit returns its trigger id once the form is valid.
		assertEquals("send", processor.process("send", TestProcessors.request()));

		// The stored content holds the edited customer value, which shows that the save ran.
		assertTrue(content(), content().contains("JonesJones"));
		IDfSysObject instance = (IDfSysObject) sessionManager.getSession(TestRepository.DOCBASE).getObject(new DfId(INSTANCE));
		// Post-processing has linked the instance to a second folder after its original one.
		assertEquals(2, instance.getFolderIdCount());
		assertEquals("0b00000000000061", instance.getFolderId(1).getId());
		// After the save the form is no longer dirty and still valid.
		assertFalse(processor.isDirty());
		assertTrue(processor.isValid());
	}

	private void render() throws Exception
	{
		StringWriter writer = new StringWriter();
		// The null second argument is passed the same way on every render in this class.
		processor.render(writer, null);
		html = writer.toString();
	}

	private String customer()
	{
		// This finds the customer field's alias by its current value "Smith", so it returns null
		// once the render shows another value or has no text input.
		return alias("name=\"(d_\\w+)\" value=\"Smith\" type=\"text\"");
	}

	private String alias(String regex)
	{
		// Only the first match counts, and group 1 is the alias captured by the pattern. The
		// result is null when nothing matches.
		Matcher matcher = Pattern.compile(regex).matcher(html);
		return matcher.find() ? matcher.group(1) : null;
	}

	private String content() throws Exception
	{
		IDfSysObject instance = (IDfSysObject) sessionManager.getSession(TestRepository.DOCBASE).getObject(new DfId(INSTANCE));
		// The instance's stored content is read in full as UTF-8 text.
		return new String(instance.getContent().readAllBytes(), "UTF-8");
	}
}
