/*
 * Tests the registry that maps auth types to authenticator config factories. It must follow
 * factories that are added to and removed from the extension registry at run time. It must also
 * pass a registered delegate only the auth properties, with their prefix removed. The class starts
 * a server first so the extension registry with this bundle's plugin.xml exists.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager.CollabFileUserManager;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager.CollabFileUserManagerFactory;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap.LDAPAuthenticatorConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.net4j.util.security.IAuthenticator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticatorConfigFactoryRegistryTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		CollabServerTestSupport.start(folder.getRoot(), "");
	}

	/**
	 * Polls up to 100 times at 50 ms each, about five seconds, then asserts once more so that a
	 * timeout fails on the condition being false.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Registry events are dispatched on a thread of their own.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void contributionsAddedAndRemovedAtRunTimeAreFollowed() throws Exception {
		Properties ldap = new Properties();
		ldap.setProperty("ldap.url", "ldap://localhost");
		// The ldap type comes from the bundle's own contribution. ldap2 is not registered yet, so
		// the registry is expected to return null rather than throw.
		assertTrue(AuthenticatorConfigFactoryRegistry.INSTANCE.createAuthenticatorConfig("ldap", ldap, null) instanceof LDAPAuthenticatorConfig);
		assertNull(AuthenticatorConfigFactoryRegistry.INSTANCE.createAuthenticatorConfig("ldap2", ldap, null));

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Contributes the same LDAP factory class under type ldap2 to the net4j factories point,
		// in the authenticators product group. The contribution is not persisted and uses no
		// token.
		registry.addContribution(new ByteArrayInputStream(("<plugin><extension id=\"ldap2\" point=\"org.eclipse.net4j.util.factories\">"
				+ "<factory class=\"fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap.LDAPAuthenticatorFactory\""
				+ " productGroup=\"org.eclipse.net4j.authenticators\" type=\"ldap2\"/></extension></plugin>").getBytes()),
				ContributorFactorySimple.createContributor("test.bundle"), false, null, null, null);
		await(() -> AuthenticatorConfigFactoryRegistry.INSTANCE.createAuthenticatorConfig("ldap2", ldap, null) instanceof LDAPAuthenticatorConfig);

		// The extension id is the contributor name and the extension id joined by a dot, here
		// test.bundle.ldap2.
		registry.removeExtension(registry.getExtension("test.bundle.ldap2"), null);
		await(() -> AuthenticatorConfigFactoryRegistry.INSTANCE.createAuthenticatorConfig("ldap2", ldap, null) == null);
	}

	@Test
	public void registeredDelegateGetsTheAuthPropertiesWithoutPrefix() throws Exception {
		Properties received = new Properties();
		IAuthenticator authenticator = (user, password) -> {
		};
		// The delegate records the properties it gets and returns a config whose authenticator is
		// the fixed lambda, so the test can check identity.
		AuthenticatorConfigFactoryRegistry.INSTANCE.registerAuthenticatorDelegate("custom", new IAuthenticatorConfigFactory() {
			@Override
			public IAuthenticatorConfig createAuthenticatorConfig(Properties authProperties, File configurationFolder) {
				received.putAll(authProperties);
				return () -> authenticator;
			}
		});
		// auth.custom.key should reach the delegate as custom.key with the auth. prefix removed.
		// users.file.path has no such prefix and should not reach it at all.
		File config = CollabServerTestSupport.write(folder.getRoot(), "users-file-custom.properties",
				"users.file.path=users.properties\nauth.type=custom\nauth.custom.key=value\n");
		CollabFileUserManager manager = (CollabFileUserManager) new CollabFileUserManagerFactory()
				.create(config.getAbsolutePath());
		// The manager is never activated, yet create has already set the delegate's authenticator.
		assertSame(authenticator, manager.getAuthenticator());
		assertEquals("value", received.getProperty("custom.key"));
		assertNull(received.getProperty("users.file.path"));
	}
}
