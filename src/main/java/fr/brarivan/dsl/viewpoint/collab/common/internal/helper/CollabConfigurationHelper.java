package fr.brarivan.dsl.viewpoint.collab.common.internal.helper;

import org.eclipse.net4j.util.om.OMPlatform;

/**
 * Reads configuration values that a platform (system) property may override.
 */
public final class CollabConfigurationHelper {

	private CollabConfigurationHelper() {
	}

	/**
	 * @param key
	 *            the property key
	 * @param defaultValue
	 *            the value returned when no platform property is set under the key, may be null
	 * @return the platform property named by the key when set, the default value otherwise
	 */
	public static String getProperty(String key, String defaultValue) {
		return OMPlatform.INSTANCE.getProperty(key, defaultValue);
	}
}
