package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.IAuthenticatorConfigFactory;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration.CollabServerConfigPropertiesHelper;

import java.io.File;
import java.util.Properties;

import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.security.AuthenticatorFactory;

/**
 * Factory to create a LDAPAuthenticator.
 * 
 * Parameter: configuration file for authentication.
 * 
 */
public class LDAPAuthenticatorFactory extends AuthenticatorFactory implements IFactory, IAuthenticatorConfigFactory {

	/**
	 * The authentication type this factory handles
	 */
	private static final String AUTHENTICATOR_TYPE = "ldap";

	/**
	 * Default constructor.
	 */
	public LDAPAuthenticatorFactory() {
		// The parent factory uses this type to choose this factory for authenticators declared as
		// "ldap".
		super(AUTHENTICATOR_TYPE);
	}

	/**
	 * Create a Ldap authenticator instance
	 * 
	 * @param description
	 *            The configuration file path
	 * @return A Ldap authentication instance
	 * @throws ProductCreationException
	 */
	public Object create(String description) throws ProductCreationException {
		// The description is the path to the configuration file.
		final LDAPAuthenticatorConfig config = getConfigFromDescription(description);
		return new LDAPAuthenticator(config);
	}

	/**
	 * Extract the config from the given configuration file; the folder
	 * containing that file is used as the configuration folder.
	 * 
	 * @param configurationFilePath The configuration file path
	 * @return The LDAP configuration
	 * @throws ProductCreationException
	 *             If a problem occurs during creation.
	 */
	protected LDAPAuthenticatorConfig getConfigFromDescription(String configurationFilePath)
			throws ProductCreationException {

		// Load configuration file
		final CollabServerConfigPropertiesHelper helper = new CollabServerConfigPropertiesHelper(configurationFilePath,
				"LDAP authenticator");
		// The file must be loaded before its properties are read, or the config would be built
		// from properties that were never filled.
		helper.load();
		// The folder holding the configuration file becomes the configuration folder.
		return new LDAPAuthenticatorConfig(helper.getProperties(), helper.getConfigFile().getParentFile());

	}

	@Override
	public IAuthenticatorConfig createAuthenticatorConfig(Properties authenticatorProperties, File configurationFolder) {
		// Builds the same config type as create, but from properties that are already loaded, so
		// no file is read here.
		return new LDAPAuthenticatorConfig(authenticatorProperties, configurationFolder);
	}

}
