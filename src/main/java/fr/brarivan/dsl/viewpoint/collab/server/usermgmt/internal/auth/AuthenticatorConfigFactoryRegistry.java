/*
 * Maps authenticator type names to factories that build authenticator configurations. Entries come
 * from registry "factory" contributions in the net4j authenticators product group, read once when
 * the singleton is built and then kept in step through the registry listener callbacks, plus
 * entries added directly by callers. createAuthenticatorConfig looks up the type and hands the
 * properties and folder to the matching factory.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.OM;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.eclipse.net4j.util.security.AuthenticatorFactory;

public final class AuthenticatorConfigFactoryRegistry implements IRegistryEventListener {

	/**
	 * Built eagerly when the class loads, so the Eclipse platform's extension registry must
	 * already be available at that point.
	 */
	public static final AuthenticatorConfigFactoryRegistry INSTANCE = new AuthenticatorConfigFactoryRegistry();

	private static final String EXTENSION_POINT = "org.eclipse.net4j.util.factories";

	private static final String ELEM_NAME = "factory";

	private static final String ATTR_PRODUCT_GROUP = "productGroup";

	private static final String ATTR_PRODUCT_GROUP_VALUE = "org.eclipse.net4j.authenticators";

	private static final String ATTR_CLASS = "class";

	private static final String ATTR_TYPE = "type";

	/**
	 * Keyed by the contribution's type attribute. A later put for the same key replaces the
	 * earlier factory.
	 */
	private Map<String, IAuthenticatorConfigFactory> registryOfDelegateAuthenticatorConfiguration;

	private IExtensionRegistry registry;

	private AuthenticatorConfigFactoryRegistry() {
		registryOfDelegateAuthenticatorConfiguration = new LinkedHashMap<String, IAuthenticatorConfigFactory>();
		registry = Platform.getExtensionRegistry();
		// Adding the listener before scanning means an extension contributed during the scan is
		// not missed. Parsing it twice only overwrites the same key.
		registry.addListener(this, EXTENSION_POINT);
		for (IExtension extension : registry.getExtensionPoint(EXTENSION_POINT).getExtensions()) {
			parseExtension(extension);
		}
	}

	private void parseExtension(IExtension extension) {
		for (IConfigurationElement elem : extension.getConfigurationElements()) {
			if (ELEM_NAME.equals(elem.getName())) {
				String productGroup = elem.getAttribute(ATTR_PRODUCT_GROUP);
				if (ATTR_PRODUCT_GROUP_VALUE.equals(productGroup)) {
					try {
						// Instantiates the contributed class. A factory is kept only if it also
						// implements IAuthenticatorConfigFactory.
						AuthenticatorFactory authenticatorFactory = (AuthenticatorFactory) elem
								.createExecutableExtension(ATTR_CLASS);
						String key = elem.getAttribute(ATTR_TYPE);
						// Factories without a type attribute are dropped because there would be no
						// key to look them up by.
						if (authenticatorFactory instanceof IAuthenticatorConfigFactory && key != null) {
							registryOfDelegateAuthenticatorConfiguration.put(key,
									(IAuthenticatorConfigFactory) authenticatorFactory);
						}
					} catch (CoreException e) {
						// A contribution that cannot be instantiated is logged and skipped, and
						// the rest of the extension is still parsed.
						OM.LOG.log(OMLogger.Level.WARN, e);
					}
				}
			}
		}
	}

	/**
	 * Registers an authenticator delegate.
	 * 
	 * @param configurationKey
	 *            the key of the configuration entry
	 * @param configuration
	 *            the configuration
	 */
	public void registerAuthenticatorDelegate(String configurationKey, IAuthenticatorConfigFactory configuration) {
		// Replaces any factory already stored under this key, including one that came from an
		// extension.
		registryOfDelegateAuthenticatorConfiguration.put(configurationKey, configuration);
	}

	/**
	 * Creates an authenticator configuration.
	 * 
	 * @param configurationKey
	 *            the configuration key
	 * @param authProperties
	 *            the authenticator configuration properties
	 * @param configurationFolder
	 *            the configuration folder location
	 * @return the authenticator configuration
	 */
	public IAuthenticatorConfig createAuthenticatorConfig(String configurationKey, Properties authProperties,
			File configurationFolder) {
		IAuthenticatorConfigFactory delegateFactory = registryOfDelegateAuthenticatorConfiguration
				.get(configurationKey);
		if (delegateFactory != null) {
			return delegateFactory.createAuthenticatorConfig(authProperties, configurationFolder);
		}
		// An unknown key yields null rather than an exception, so callers must check the result.
		return null;
	}

	public void added(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			parseExtension(extension);
		}
	}

	public void removed(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			for (IConfigurationElement elem : extension.getConfigurationElements()) {
				if (ELEM_NAME.equals(elem.getName())
						&& ATTR_PRODUCT_GROUP_VALUE.equals(elem.getAttribute(ATTR_PRODUCT_GROUP))) {
					// If the element has no type, the remove looks for a null key, which only a
					// direct registration under null could have created.
					String key = elem.getAttribute(ATTR_TYPE);
					// Removal matches on the type within the authenticators product group. It also
					// drops a factory registered for that key through registerAuthenticatorDelegate.
					registryOfDelegateAuthenticatorConfiguration.remove(key);
				}
			}
		}
	}

	/**
	 * Extension-point events need no handling, because the listener was registered for a single
	 * extension point whose contributions are handled above.
	 */
	public void added(IExtensionPoint[] extensionPoints) {
		// Nothing
	}

	public void removed(IExtensionPoint[] extensionPoints) {
		// Nothing
	}
}
