/*
 * Runs the example FormsHost on port 0 over the working directory, with a data folder in the
 * temporary folder, and acts as a browser over HTTP. The test opens a new expense form, pulls the
 * generated field aliases out of the page, and posts values with the Save trigger. It then reads
 * the stored object and content files from the data folder. request records in url where each
 * exchange ended after redirects. The test takes the instance id and the post target from that
 * field.
 */
package com.seldevia.xforms.example;

import static org.junit.Assert.assertTrue;

import com.seldevia.xforms.engine.cache.XFormsCacheManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example host over a copy of the sample repository: a new expense report is filled in,
 * submitted, saved and filed in its department's folder; the form's inner preview is its body.
 */
public class FormsHostTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private FormsHost host;

	private String url;

	@After
	public void stop()
	{
		host.stop();
		// Resets the cache manager's shared properties so they do not carry over into later tests
		// in the same JVM.
		XFormsCacheManager.getInstance().setCommonCacheProperties(null, null);
	}

	@Test
	public void postedFormIsSavedAndFiled() throws Exception
	{
		File data = new File(temp.getRoot(), "data");
		host = new FormsHost(new File("."), data, 0);

		String page = request("http://127.0.0.1:" + host.getPort() + "/new?form=0900000000000101", null);
		assertTrue(page, page.contains("<option value=\"Support\">Support</option>"));
		// The instance id is what follows instance= in the address the new form ended on; 9 is the
		// length of instance=.
		String instanceId = url.substring(url.indexOf("instance=") + 9);
		// Joins alias=value pairs with & into a form-encoded body. The Save trigger is posted as a
		// field, the way a submit button is.
		String fields = field(page, "<label>Employee</label>\\*<input name=\"(d_\\w+)\"", "Bob") + "&" + field(page, "<select name=\"(d_\\w+)\"", "Support")
			+ "&" + field(page, "<label>Description</label><input name=\"(d_\\w+)\"", "Taxi") + "&" + field(page, "<label>Amount</label><input name=\"(d_\\w+)\"", "12.5")
			+ "&" + field(page, "name=\"(t_\\w+)\" value=\"Save\"", "Save");

		page = request(url, fields);

		// After Save, the host redirected to its root with the saved instance id.
		assertTrue(page, url.endsWith("/?saved=" + instanceId));
		String object = Files.readString(new File(data, "samples/" + instanceId + ".object.xml").toPath());
		// The object's folder attribute shows it was filed under the Support department chosen in
		// the select.
		assertTrue(object, object.contains("<attr name=\"i_folder_id\">/Departments/Support</attr>"));
		String content = Files.readString(new File(data, "samples/" + instanceId + ".xml").toPath());
		assertTrue(content, content.contains("<employee>Bob</employee>") && content.contains("<amount>12.5</amount>"));

		page = request("http://127.0.0.1:" + host.getPort() + "/preview?form=expense", null);
		// The inner preview is only the form's markup, without a body element.
		assertTrue(page, page.contains("<label>Employee</label>") && !page.contains("<body"));
	}

	/** The page at the address (posting the fields if any), after redirects; url is where it ended. */
	private String request(String address, String fields) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		if (fields != null)
		{
			// Setting doOutput turns the request into a POST; without fields it stays a GET.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(fields.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Reading the input stream sends the request and follows same-protocol redirects. An error
		// status throws here and fails the test.
		String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Read after the response, so it is the final address after redirects.
		url = connection.getURL().toString();
		return page;
	}

	private static String field(String page, String regex, String value) throws Exception
	{
		Matcher matcher = Pattern.compile(regex).matcher(page);
		assertTrue(regex, matcher.find());
		// The value is URL-encoded; for example, a space becomes +.
		return matcher.group(1) + "=" + URLEncoder.encode(value, "UTF-8");
	}
}
