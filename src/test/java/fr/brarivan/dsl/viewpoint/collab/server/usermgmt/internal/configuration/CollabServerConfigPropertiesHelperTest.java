/*
 * Tests how the properties helper resolves a path. It first looks inside the folder named by the
 * net4j.config system property, then uses the path as given. Null paths, missing files and
 * directories are refused.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.net4j.util.factory.ProductCreationException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollabServerConfigPropertiesHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates the parent folders so a path nested inside the config folder can be written.
	 */
	private static File write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		return Files.write(file.toPath(), content.getBytes()).toFile();
	}

	private static CollabServerConfigPropertiesHelper load(String path) {
		CollabServerConfigPropertiesHelper helper = new CollabServerConfigPropertiesHelper(path, "Test");
		helper.load();
		return helper;
	}

	@Test
	public void configFolderIsTriedFirstThenThePathAsGiven() throws Exception {
		File configFolder = folder.newFolder("config");
		System.setProperty("net4j.config", configFolder.getPath());
		write(new File(configFolder, "only-in-config.properties"), "from=config");
		assertEquals("config", load("only-in-config.properties").getProperties().getProperty("from"));

		File given = write(new File(folder.newFolder("elsewhere"), "both.properties"), "from=given");
		// The given absolute path is joined under the config folder. That copy is found first and
		// wins over the file at the given path.
		File inConfig = write(new File(configFolder, given.getPath()), "from=config");
		CollabServerConfigPropertiesHelper helper = load(given.getPath());
		assertEquals("config", helper.getProperties().getProperty("from"));
		assertEquals(inConfig.getCanonicalFile(), helper.getConfigFile().getCanonicalFile());

		// With the config-folder copy gone, the given path is used as it is, and getConfigFile
		// returns that same file.
		inConfig.delete();
		helper = load(given.getPath());
		assertEquals("given", helper.getProperties().getProperty("from"));
		assertEquals(given, helper.getConfigFile());
	}

	@Test
	public void nullMissingAndDirectoryPathsThrow() throws Exception {
		// Each case must throw ProductCreationException: a null path, a file that does not exist,
		// and an existing directory.
		for (String path : new String[] { null, new File(folder.getRoot(), "missing").getPath(),
				folder.newFolder("directory").getPath() }) {
			try {
				load(path);
				fail("Loaded " + path);
			} catch (ProductCreationException e) {
				// Expected
			}
		}
	}
}
