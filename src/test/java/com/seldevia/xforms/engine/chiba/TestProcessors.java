package com.seldevia.xforms.engine.chiba;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.context.ExternalContext;
import com.seldevia.xforms.TestRepository;
import com.seldevia.xforms.engine.XFormsRequest;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A processor over a form of the test repository, built as a host builds it with the example's
 * engine config and stylesheet, and the requests a browser posts to it.
 */
final class TestProcessors
{
	private TestProcessors()
	{
	}

	static ChibaProcessor open(IDfSessionManager sessionManager, String form, String instance, boolean readOnly, boolean isNew) throws Exception
	{
		DocbaseXFormsContext context = TestRepository.formContext(sessionManager, form, instance, readOnly, isNew);
		// The external context exposes only the name "user", and get returns "clerk" whatever name
		// is asked for.
		context.setExternalContext(new ExternalContext()
		{
			public Iterator<String> getContextNames()
			{
				return Collections.singleton("user").iterator();
			}

			public Object get(String name)
			{
				return "clerk";
			}
		});
		ChibaProcessorFactory factory = new ChibaProcessorFactory();
		// Both paths are relative to the working directory, so the tests must run from a directory
		// that holds Engine.
		factory.setAttribute("configFile", new File("Engine/config/chiba.xml"));
		factory.setAttribute("stylesheetRoot", new File("Engine/render/xslt"));
		return (ChibaProcessor) factory.newInstance(context);
	}

	/** A request of the aliases and their values, one value each. */
	static XFormsRequest request(String... aliasesAndValues)
	{
		// LinkedHashMap keeps the aliases in the order given, for example a value before its
		// trigger. A repeated alias keeps only its last value.
		final Map<String, String[]> values = new LinkedHashMap<String, String[]>();
		// The arguments are read in pairs. An odd count throws on the last alias, and no arguments
		// give a request with no aliases.
		for (int i = 0; i < aliasesAndValues.length; i += 2)
		{
			values.put(aliasesAndValues[i], new String[] { aliasesAndValues[i + 1] });
		}
		return new XFormsRequest()
		{
			public Iterator getAliases()
			{
				return values.keySet().iterator();
			}

			public String[] getValues(String alias)
			{
				// An alias that was not given returns null.
				return values.get(alias);
			}
		};
	}
}
