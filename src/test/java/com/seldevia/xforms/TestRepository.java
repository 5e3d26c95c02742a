package com.seldevia.xforms;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.xforms.docbase.DocbaseAdaptorConfigurationService;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/**
 * Opens a copy of the test repository folder (test resources /repository, repository "forms"), as
 * a host does: the folder property, then a session manager.
 */
public final class TestRepository
{
	public static final String DOCBASE = "forms";

	private TestRepository()
	{
	}

	public static IDfSessionManager open(TemporaryFolder temp) throws Exception
	{
		// Works on a copy, so tests that save objects leave the resource folder unchanged.
		return open(copy(temp, new File(TestRepository.class.getResource("/repository").toURI())));
	}

	public static IDfSessionManager open(File folder)
	{
		// The property is set for the whole JVM before the session manager is made; a later open
		// replaces it.
		System.setProperty(DfClient.REPOSITORY_FOLDER_PROPERTY, folder.getPath());
		return DfClient.getLocalClient().newSessionManager();
	}

	/**
	 * The context of the order instance (0900000000000003) of the order form (0900000000000001),
	 * with the adaptors of the repository, as a host builds it.
	 */
	public static DocbaseXFormsContext formContext(IDfSessionManager sessionManager)
	{
		return formContext(sessionManager, "0900000000000001", "0900000000000003", false, false);
	}

	/** The context of an instance of a form, with the adaptors of the repository. */
	public static DocbaseXFormsContext formContext(IDfSessionManager sessionManager, String form, String instance, boolean readOnly, boolean isNew)
	{
		AdaptorContext adaptors = new AdaptorContext(new DocbaseAdaptorConfigurationService(sessionManager, DOCBASE), sessionManager, DOCBASE);
		// The form template id is set so that form-local adaptors of that form can be looked up.
		adaptors.setFormTemplateId(form);
		return new DocbaseXFormsContext(new DfId(instance), new DfId(form), sessionManager, DOCBASE, adaptors, readOnly, isNew, Locale.ENGLISH, true,
			null, null);
	}

	/** A copy of the folder in a new folder of temp. */
	public static File copy(TemporaryFolder temp, File source) throws Exception
	{
		Path target = temp.newFolder().toPath();
		try (Stream<Path> paths = Files.walk(source.toPath()))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				// Files.walk yields the source folder first. It relativizes to "" and so is copied
				// onto target itself; REPLACE_EXISTING keeps that from failing on the existing
				// folder. Parents come before children, so each folder exists before its files are
				// copied.
				Files.copy(path, target.resolve(source.toPath().relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target.toFile();
	}
}
