/*
 * Checks that an adaptor configuration object survives a save. It is created in a copy of the test
 * repository and given an implementation, init parameters, one input parameter and an output
 * schema. It is then saved and read back through a new session manager opened on a second copy of
 * that folder.
 */
package com.seldevia.xforms.docbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.tools.adaptor.AdaptorParameterInfoImpl;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.xforms.TestRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DctmAdaptorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void storesAConfigurationAndReadsItBack() throws Exception
	{
		File folder = TestRepository.copy(temp, new File(getClass().getResource("/repository").toURI()));
		IDctmAdaptor adaptor = (IDctmAdaptor) TestRepository.open(folder).getSession(TestRepository.DOCBASE).newObject("dmc_xfm_adaptor_config");
		adaptor.setString("object_name", "states");
		adaptor.setImplType("class");
		adaptor.setImplementation("com.example.StatesAdaptor");
		adaptor.setIsPublicAdaptor(true);
		adaptor.setDescription("States of a country");
		Properties initParams = new Properties();
		initParams.setProperty("location", "/states.properties");
		adaptor.setInitParams(initParams);
		Map<String, IAdaptorParameterInfo> inputs = new LinkedHashMap<String, IAdaptorParameterInfo>();
		inputs.put("country", new AdaptorParameterInfoImpl("country", "string", true));
		adaptor.setInputParameters(inputs);
		ByteArrayOutputStream schema = new ByteArrayOutputStream();
		schema.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='data'/></xs:schema>".getBytes("UTF-8"));
		adaptor.setOutputSchema(schema);
		adaptor.save();

		// The folder is copied after save and a new session manager is opened on the copy. The
		// assertions therefore check what save put into the folder, not the objects held by the
		// first session manager.
		IDfSessionManager copy = TestRepository.open(TestRepository.copy(temp, folder));
		IDctmAdaptor stored = (IDctmAdaptor) copy.getSession(TestRepository.DOCBASE).getObject(adaptor.getObjectId());
		assertEquals("com.example.StatesAdaptor", stored.getImplementation());
		assertEquals("class", stored.getImplType());
		assertTrue(stored.IsPublicAdaptor());
		assertEquals("States of a country", stored.getDescription());
		assertEquals("/states.properties", stored.getInitParams().getProperty("location"));
		IAdaptorParameterInfo input = stored.getInputParameters().get("country");
		assertEquals("string", input.getType());
		assertTrue(input.isRequired());
		// The content type is never set above; the test expects xsd for an adaptor stored with an
		// output schema.
		assertEquals("xsd", stored.getContentType());
		// Only a fragment of the schema is checked, so the stored bytes need not equal the written
		// ones exactly.
		assertTrue(new String(stored.getOutputSchema().readAllBytes(), "UTF-8").contains("name='data'"));
	}
}
