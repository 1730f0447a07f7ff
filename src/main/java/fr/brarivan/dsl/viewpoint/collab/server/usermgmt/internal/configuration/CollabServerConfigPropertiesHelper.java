/*
 * Loads a Java properties file for a named configuration type. load() first looks the path up
 * through OMPlatform's config file lookup and, if that attempt throws, retries it as a plain File
 * path. Callers must call load() before getConfigFile() or getProperties(); until then both return
 * null. Every failure is raised as ProductCreationException, with the type and path filled into
 * one of the message templates.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.io.IOUtil;
import org.eclipse.net4j.util.om.OMPlatform;

public class CollabServerConfigPropertiesHelper {

	/**
	 * Templates take {0} = type and {1} = file path, e.g. type "users" and path "u.properties"
	 * give "users configuration file is not a file (u.properties).".
	 */
	private static final String CONFIGURATION_FILE_IS_NOT_A_FILE = "{0} configuration file is not a file ({1}).";

	private static final String CONFIGURATION_FILE_CANNOT_BE_LOADED = "{0} configuration file cannot be loaded ({1}).";

	private static final String CONFIGURATION_FILE_CANNOT_BE_FOUND = "{0} configuration file cannot be found ({1}).";

	private static final String NO_DESCRIPTION_ATTRIBUTE_FOR_0_IN_CDO_CONFIG_FILE = "No description attribute for {0} in cdo config file.";

	private final String filePath;

	/**
	 * Set only by a load() call that succeeds.
	 */
	private Properties properties;

	/**
	 * Holds the file of the last attempt, so after a fallback it is the plain-path File.
	 */
	private File configFile;

	private final String type;

	public CollabServerConfigPropertiesHelper(String configurationFilePath, String type) {
		filePath = configurationFilePath;
		this.type = type;
	}

	public File getConfigFile() {
		return configFile;
	}

	public Properties getProperties() {
		return properties;
	}

	public final void load() {
		// A null path is rejected before any file lookup, so neither fallback is tried.
		if (filePath == null) {
			throw new ProductCreationException(
					MessageFormat.format(NO_DESCRIPTION_ATTRIBUTE_FOR_0_IN_CDO_CONFIG_FILE, type));
		}

		configFile = OMPlatform.INSTANCE.getConfigFile(filePath);
		// Any ProductCreationException from the first attempt triggers the retry: missing file,
		// directory, or read error alike. A failure on the retry is not caught and reaches the
		// caller.
		try {
			properties = getPropertiesFromFile();
		} catch (ProductCreationException e) {
			// Not found on jvm relative config folder ?
			configFile = new File(filePath);
			properties = getPropertiesFromFile();
		}
	}

	/**
	 * Reads configFile as set by load(), so it must not be called before configFile is assigned.
	 */
	private Properties getPropertiesFromFile() throws ProductCreationException {
		// Data Exceptions if file doesn't exist.
		if (!configFile.exists()) {
			throw new ProductCreationException(
					MessageFormat.format(CONFIGURATION_FILE_CANNOT_BE_FOUND, type, filePath));
		}

		// Data Exceptions if not file.
		if (!configFile.isFile()) {
			throw new ProductCreationException(MessageFormat.format(CONFIGURATION_FILE_IS_NOT_A_FILE, type, filePath));
		}

		FileInputStream fis = null;
		// Data Exceptions if unable to load properties configuration file data.
		Properties props = new Properties();
		try {
			fis = new FileInputStream(configFile);
			props.load(fis);
		} catch (FileNotFoundException e) {
			throw new ProductCreationException(
					MessageFormat.format(CONFIGURATION_FILE_CANNOT_BE_FOUND, type, filePath), e);
		} catch (IOException e) {
			throw new ProductCreationException(
					MessageFormat.format(CONFIGURATION_FILE_CANNOT_BE_LOADED, type, filePath), e);
		} finally {
			// Runs on success and on every exception path, so the stream is not left open.
			IOUtil.close(fis);
		}
		return props;
	}
}
