package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;

import java.io.File;
import java.util.Properties;

/**
 * Creates authenticator configurations.
 *
 */
public interface IAuthenticatorConfigFactory {

	/**
	 * Creates an authenticator configuration.
	 * 
	 * @param authProperties
	 *            the authenticator configuration properties
	 * @param configurationFolder
	 *            the configuration folder location
	 * @return the authenticator configuration
	 */
	IAuthenticatorConfig createAuthenticatorConfig(Properties authProperties, File configurationFolder);

}
