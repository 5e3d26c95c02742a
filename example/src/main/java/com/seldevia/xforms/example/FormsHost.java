package com.seldevia.xforms.example;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.xforms.IWebFormTemplateService;
import com.seldevia.tools.context.ExternalContext;
import com.seldevia.xforms.docbase.DocbaseAdaptorConfigurationService;
import com.seldevia.xforms.docbase.IDctmForm;
import com.seldevia.xforms.engine.XFormsRequest;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.cache.XFormsCacheManager;
import com.seldevia.xforms.engine.chiba.ChibaProcessor;
import com.seldevia.xforms.engine.chiba.ChibaProcessorFactory;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;
import com.seldevia.xforms.engine.event.XFormsTriggerEvent;
import com.seldevia.xforms.engine.event.XFormsTriggerEventListener;
import com.seldevia.xforms.engine.xslt.InnerFormRenderer;
import com.seldevia.xforms.engine.xslt.XFormServiceUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The example web host: serves the forms of the repository "samples" on loopback. At start-up it
 * copies the shipped sample folder (repository under the example folder) to a working folder,
 * points the repository stand-in at it, switches the caches on and registers the preview helper.
 * Then it lists the forms and their instances, opens a form as a new or an existing instance,
 * renders it, hands each posted page to the processor and keeps the processor until the form is
 * submitted.
 */
public class FormsHost implements HttpHandler
{
	public static final String DOCBASE = "samples";

	/** The cabinet a new instance is created in. */
	private static final String DRAFTS = "/Drafts";

	private static Logger logger = Logger.getLogger(FormsHost.class);

	private final File home;

	private final IDfSessionManager sessionManager;

	private final HttpServer server;

	/** The open forms by instance id. */
	private final Map<String, OpenForm> forms = new HashMap<String, OpenForm>();

	/**
	 * Run in the example folder; the settings are the system properties example.port (default
	 * 8080) and example.data (the working folder, default xforms-example in the temp folder).
	 */
	public static void main(String[] args) throws Exception
	{
		// Log4j writes to the console at WARN, so the engine's routine output stays quiet while
		// errors logged by handle() still show.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		File data = new File(System.getProperty("example.data", new File(System.getProperty("java.io.tmpdir"), "xforms-example").getPath()));
		FormsHost host = new FormsHost(new File("."), data, Integer.getInteger("example.port", 8080).intValue());
		System.out.println("Open http://127.0.0.1:" + host.getPort() + "/ (saved objects go to " + new File(data, DOCBASE).getCanonicalPath() + ")");
	}

	/**
	 * Starts the host on 127.0.0.1 at the port (0: a free one) over the example folder home (it
	 * holds Engine/ and repository/); the samples are copied to data when it does not exist yet.
	 */
	public FormsHost(File home, File data, int port) throws IOException
	{
		this.home = home;
		// The samples are copied only when the working folder is missing, so objects saved in
		// earlier runs survive a restart. Deleting the folder starts again from the samples.
		if (!data.exists())
		{
			copy(new File(home, "repository").toPath(), data.toPath());
		}
		// The repository works on the copy in data, not on the shipped samples under home.
		System.setProperty(DfClient.REPOSITORY_FOLDER_PROPERTY, data.getPath());
		// the client's user folder (DfPreferences), where the preview keeps the images it downloads
		System.setProperty("fc.user.dir", data.getPath());
		sessionManager = DfClient.getLocalClient().newSessionManager();
		XFormsCacheManager.getInstance().setCommonCacheProperties(Integer.valueOf(100), Integer.valueOf(100));
		// This is registered before the server starts, so the first /preview request already finds
		// it.
		XFormServiceUtil.newXFormServiceUtil(DOCBASE, sessionManager);
		// The host binds to loopback only, and a backlog of 0 takes the system default. With port
		// 0 the port actually bound is read back through getPort.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// No executor is set, so exchanges run one after another on the server's own thread. The
		// forms map and the processors are used without locking on that basis.
		server.createContext("/", this);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		// The raw query is decoded field by field in parse, so an encoded & or = inside a value
		// stays part of that value.
		Map<String, String[]> parameters = parse(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String page;
		int code = 200;
		try
		{
			if (path.equals("/"))
			{
				page = list(parameters);
			}
			else if (path.equals("/new"))
			{
				redirect(exchange, "/form?instance=" + newInstance(value(parameters, "form")));
				return;
			}
			else if (path.equals("/form"))
			{
				// A POST carries the form's fields url-encoded in UTF-8. Any other method only
				// renders the current state of the form.
				page = form(value(parameters, "instance"), exchange.getRequestMethod().equals("POST")
					? parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null);
				// A null page means the post submitted the form. The browser goes back to the
				// list, which names the saved instance.
				if (page == null)
				{
					redirect(exchange, "/?saved=" + value(parameters, "instance"));
					return;
				}
			}
			else if (path.equals("/preview"))
			{
				page = InnerFormRenderer.getInnerForm(value(parameters, "form"), "en", DOCBASE);
			}
			else
			{
				code = 404;
				page = "<html><body>Not found</body></html>";
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from the engine, becomes a 500 page with the escaped
			// exception text and a link back to the list.
			logger.error(path, e);
			code = 500;
			page = "<html><body><pre>" + escape(e.toString()) + "</pre><a href=\"/\">Forms</a></body></html>";
		}
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// The length is known before sending, so the body goes out with a fixed Content-Length.
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException
	{
		exchange.getResponseHeaders().set("Location", location);
		// 303 makes the browser follow with a GET, so reloading the result does not repeat the
		// post. A length of -1 sends no body.
		exchange.sendResponseHeaders(303, -1);
		exchange.close();
	}

	/** The forms with links to start one or preview it, and their instances with their folders. */
	private String list(Map<String, String[]> parameters) throws Exception
	{
		StringBuilder page = new StringBuilder("<html><head><title>Forms</title></head><body><h1>Forms</h1>");
		if (parameters.containsKey("saved"))
		{
			page.append("<p>Saved ").append(escape(value(parameters, "saved"))).append(".</p>");
		}
		IDfSession session = sessionManager.getSession(DOCBASE);
		try
		{
			DfQuery query = new DfQuery();
			query.setDQL("select r_object_id, object_name from dm_xfm_form order by object_name");
			IDfCollection rows = query.execute(session, DfQuery.DF_READ_QUERY);
			List<IDfId> ids = new ArrayList<IDfId>();
			while (rows.next())
			{
				ids.add(rows.getId("r_object_id"));
			}
			// This collection is closed before the forms are fetched, so at most one collection
			// (this one or a form's relations) is open at a time.
			rows.close();
			for (IDfId id : ids)
			{
				IDctmForm form = (IDctmForm) session.getObject(id);
				String name = escape(form.getObjectName());
				page.append("<h2>").append(name).append("</h2><p><a href=\"/new?form=").append(id.getId()).append("\">New</a>");
				if (form.getFormLayoutId() != null)
				{
					// The preview looks the form up by name, not by id, hence the URL encoding.
					// Forms without a layout get no preview link.
					page.append(" <a href=\"/preview?form=").append(URLEncoder.encode(form.getObjectName(), "UTF-8")).append("\">Preview</a>");
				}
				page.append("</p><ul>");
				IDfCollection relations = form.getParentRelatives("dm_xfm_instance_form");
				while (relations.next())
				{
					IDfSysObject instance = (IDfSysObject) session.getObject(relations.getId("parent_id"));
					// A form's default instance is not listed among the started instances.
					if (!instance.getBoolean("is_default"))
					{
						// Only the first folder is shown. An instance linked nowhere shows an
						// empty folder name.
						String folder = instance.getFolderIdCount() == 0 ? "" : ((IDfSysObject) session.getObject(instance.getFolderId(0))).getObjectName();
						page.append("<li><a href=\"/form?instance=").append(instance.getObjectId().getId()).append("\">").append(escape(instance.getObjectName()))
							.append("</a> in ").append(escape(folder)).append("</li>");
					}
				}
				relations.close();
				page.append("</ul>");
			}
		}
		finally
		{
			sessionManager.release(session);
		}
		return page.append("</body></html>").toString();
	}

	/**
	 * Creates the instance object of a new form, as the repository does when a user starts one: in
	 * the drafts cabinet, related to its form; its content is saved on submit.
	 */
	private String newInstance(String formId) throws Exception
	{
		IDfSession session = sessionManager.getSession(DOCBASE);
		try
		{
			IDfSysObject form = (IDfSysObject) session.getObject(new DfId(formId));
			IDfSysObject instance = (IDfSysObject) session.newObject("dm_xfm_instance");
			// The id exists before the first save, so it can go into the name to tell the
			// instances of one form apart.
			String instanceId = instance.getObjectId().getId();
			instance.setString("object_name", form.getObjectName() + " " + instanceId);
			instance.link(DRAFTS);
			// The instance is saved before the relation is made, because the relation's parent_id
			// refers to it.
			instance.save();
			IDfPersistentObject relation = session.newObject("dm_relation");
			// The parent is the instance and the child is the form; list() reads these relations
			// back from the form with getParentRelatives.
			relation.setString("relation_name", "dm_xfm_instance_form");
			relation.setString("parent_id", instanceId);
			relation.setString("child_id", formId);
			relation.save();
			// The processor is kept as a new instance, so the first GET after the redirect renders
			// it instead of building another.
			forms.put(instanceId, open(instanceId, formId, true));
			return instanceId;
		}
		finally
		{
			sessionManager.release(session);
		}
	}

	/** Builds the processor of the instance of the form. */
	private OpenForm open(String instanceId, String formId, boolean isNew) throws Exception
	{
		AdaptorContext adaptors = new AdaptorContext(new DocbaseAdaptorConfigurationService(sessionManager, DOCBASE), sessionManager, DOCBASE);
		adaptors.setFormTemplateId(formId);
		DocbaseXFormsContext context = new DocbaseXFormsContext(new DfId(instanceId), new DfId(formId), sessionManager, DOCBASE, adaptors, false, isNew,
			Locale.ENGLISH, true, null, null);
		// The external context is empty: the engine sees no names and gets null for every lookup.
		context.setExternalContext(new ExternalContext()
		{
			public Iterator<String> getContextNames()
			{
				return Collections.<String>emptyList().iterator();
			}

			public Object get(String name)
			{
				return null;
			}
		});
		ChibaProcessorFactory factory = new ChibaProcessorFactory();
		// Both paths lie under home, so the host must run with home as the example folder.
		factory.setAttribute("configFile", new File(home, "Engine/config/chiba.xml"));
		factory.setAttribute("stylesheetRoot", new File(home, "Engine/render/xslt"));
		OpenForm form = new OpenForm((ChibaProcessor) factory.newInstance(context));
		// The form listens to its own processor, so form() can tell which trigger the last post
		// fired.
		form.processor.addTriggerListener(form);
		return form;
	}

	/**
	 * The page of the open form, after processing the posted fields if any; null when they
	 * submitted it (the processor is then let go).
	 */
	private String form(String instanceId, final Map<String, String[]> posted) throws Exception
	{
		// A form is missing here after a restart or after a submit. The instance is then reopened
		// as an existing one, with its form looked up from the instance.
		OpenForm form = forms.get(instanceId);
		if (form == null)
		{
			IWebFormTemplateService templates = (IWebFormTemplateService) DfClient.getLocalClient().newService(IWebFormTemplateService.class.getName(),
				sessionManager);
			form = open(instanceId, templates.getFormTemplateIdFromInstance(new DfId(instanceId), DOCBASE).getId(), false);
			forms.put(instanceId, form);
		}
		if (posted != null)
		{
			// The trigger is cleared first, so only a trigger fired by this post counts.
			form.trigger = null;
			form.processor.process(new XFormsRequest()
			{
				public Iterator getAliases()
				{
					return posted.keySet().iterator();
				}

				public String[] getValues(String alias)
				{
					return posted.get(alias);
				}
			});
			// Only the submission trigger ends the form; any other trigger re-renders the page.
			// Removing the entry means a later visit rebuilds the processor from the saved
			// instance.
			if (form.trigger != null && form.trigger.equals(form.processor.getSubmissionElementId()))
			{
				forms.remove(instanceId);
				return null;
			}
		}
		StringWriter writer = new StringWriter();
		form.processor.render(writer, null);
		return writer.toString();
	}

	/** An open form's processor and the last trigger it fired. */
	private static class OpenForm implements XFormsTriggerEventListener
	{
		/**
		 * The same object serves as the processor's trigger listener. trigger holds the id of the
		 * last trigger, or null when none fired since it was cleared.
		 */
		final ChibaProcessor processor;

		String trigger;

		OpenForm(ChibaProcessor processor)
		{
			this.processor = processor;
		}

		public boolean onTrigger(XFormsTriggerEvent event)
		{
			trigger = event.getTriggerId();
			return true;
		}
	}

	/** The fields of a query string or a url-encoded body. */
	private static Map<String, String[]> parse(String text)
	{
		// Field order is kept, and repeated names collect their values in order: "a=1&a=2&b" gives
		// a=[1, 2] and b=[""]. URLDecoder also turns + into a space.
		Map<String, String[]> fields = new LinkedHashMap<String, String[]>();
		if (text == null || text.length() == 0)
		{
			return fields;
		}
		for (String pair : text.split("&"))
		{
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			String[] values = fields.get(name);
			List<String> all = new ArrayList<String>();
			if (values != null)
			{
				Collections.addAll(all, values);
			}
			all.add(value);
			fields.put(name, all.toArray(new String[0]));
		}
		return fields;
	}

	private static String value(Map<String, String[]> fields, String name)
	{
		String[] values = fields.get(name);
		// This gives the first value of the field, or null when the field is absent; further
		// values are ignored.
		return values == null ? null : values[0];
	}

	private static String escape(String text)
	{
		// & is replaced first, so the entities added after it are not escaped again: "<a&b>"
		// becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void copy(Path source, Path target) throws IOException
	{
		// Files.walk gives each directory before its contents, so Files.copy creates the empty
		// directory before its files arrive. The target must not exist yet, since Files.copy fails
		// on an existing path.
		try (Stream<Path> paths = Files.walk(source))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				// Going through toString lets target sit on another file system than source.
				Files.copy(path, target.resolve(source.relativize(path).toString()));
			}
		}
	}
}
