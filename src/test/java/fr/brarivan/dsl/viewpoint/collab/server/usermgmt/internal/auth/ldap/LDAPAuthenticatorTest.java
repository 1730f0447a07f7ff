/*
 * Tests LDAP authentication against an in-memory directory loaded from an LDIF stub. Some checks
 * go through a server with two repositories: a users file that delegates to LDAP, and the LDAP
 * authenticator alone. Others use authenticators built directly from properties, covering DN
 * patterns, filters, manager search, blank passwords and configuration errors. The directory and
 * the server start once per class, and the directory is shut down afterwards.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap;

import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.assertRefused;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.assertSessionRefused;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.openSession;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.repository;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.write;
import static org.junit.Assert.fail;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LDAPAuthenticatorTest {

	/**
	 * {user} is replaced by the user name to form the bind DN, so alice gives
	 * uid=alice,ou=people,dc=example,dc=com.
	 */
	static final String PEOPLE = "uid={user},ou=people,dc=example,dc=com";

	/**
	 * Refusals are matched on this text, by prefix for direct calls and by content for sessions.
	 */
	private static final String AUTHENTICATION_ERROR = "Error while authenticating against LDAP";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;

	private static String url;

	private static int port;

	/**
	 * Starts the directory of stubs/ldap/users.ldif on a free loopback port.
	 */
	static InMemoryDirectoryServer startDirectory(SSLSocketFactory startTls) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener pick a free port, read back through getListenPort. A non-null
		// socket factory enables StartTLS on the listener.
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, startTls));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// true clears any existing entries before the import. The LDIF path is resolved against
		// the working directory.
		server.importFromLDIF(true, "stubs/ldap/users.ldif");
		server.startListening();
		return server;
	}

	/**
	 * Package-visible so the StartTLS test builds authenticators the same way, through the
	 * factory's config.
	 */
	static LDAPAuthenticator authenticator(Properties properties, File configurationFolder) {
		return (LDAPAuthenticator) new LDAPAuthenticatorFactory()
				.createAuthenticatorConfig(properties, configurationFolder).instanciateAuthenticator();
	}

	/**
	 * Takes keys and values in turn and always adds ldap.url for this class's directory. With an
	 * odd count, the last key reads past the end of the array.
	 */
	private static LDAPAuthenticator authenticator(String... keysAndValues) {
		Properties properties = new Properties();
		properties.setProperty("ldap.url", url);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return authenticator(properties, folder.getRoot());
	}

	@BeforeClass
	public static void startServers() throws Exception {
		directory = startDirectory(null);
		url = "ldap://localhost:" + directory.getListenPort();
		File users = write(folder.getRoot(), "users.properties", "alice=alice-secret\nbob=bob-secret\n");
		// The users-file delegate settings carry the auth. prefix, while the standalone
		// ldap.properties uses the bare keys.
		File usersFile = write(folder.getRoot(), "users-file-ldap.properties", "users.file.path="
				+ users.getAbsolutePath() + "\nauth.type=ldap\nauth.ldap.url=" + url + "\nauth.ldap.dn.pattern=" + PEOPLE);
		File ldap = write(folder.getRoot(), "ldap.properties", "ldap.url=" + url + "\nldap.dn.pattern=" + PEOPLE);
		// Both repositories share one acceptor. file-ldap also needs the user to be listed in the
		// file, while ldap checks only the directory.
		port = CollabServerTestSupport.start(folder.getRoot(), repository("file-ldap", "userManager", "collab_file",
				usersFile) + repository("ldap", "authenticator", "ldap", ldap));
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	@Test
	public void usersFileDelegatingToLdapNeedsAListedUserAndTheLdapPassword() {
		// alice is in both. Her directory password opens a session and her file password is
		// refused, so LDAP checks the password. carol is only in the directory and is refused by
		// the file as unknown.
		openSession(port, "file-ldap", "alice", "alice-ldap").close();
		assertSessionRefused(port, "file-ldap", "alice", "alice-secret", AUTHENTICATION_ERROR);
		assertSessionRefused(port, "file-ldap", "carol", "carol-ldap", "No such user");
	}

	@Test
	public void ldapAuthenticatorAloneChecksTheDirectory() {
		// Without a users file, carol, who exists only in the directory, gets in with her
		// directory password.
		openSession(port, "ldap", "carol", "carol-ldap").close();
		assertSessionRefused(port, "ldap", "carol", "wrong", AUTHENTICATION_ERROR);
	}

	@Test
	public void everyDnPatternIsTriedUntilOneBinds() {
		// The patterns are tried in turn: alice binds through the first, and manager only through
		// the second, cn=manager,dc=example,dc=com.
		LDAPAuthenticator authenticator = authenticator("ldap.dn.pattern", PEOPLE, "ldap.dn.pattern.2",
				"cn={user},dc=example,dc=com");
		authenticator.authenticate("alice", "alice-ldap".toCharArray());
		authenticator.authenticate("manager", "manager-secret".toCharArray());
	}

	@Test
	public void filterExcludingTheUserRefuses() {
		// The filter admits only bob, so alice is refused even though her bind would succeed.
		LDAPAuthenticator authenticator = authenticator("ldap.dn.pattern", PEOPLE, "ldap.filter", "(uid=bob)");
		authenticator.authenticate("bob", "bob-ldap".toCharArray());
		assertRefused(authenticator, "alice", "alice-ldap", AUTHENTICATION_ERROR);
	}

	@Test
	public void managerSearchFindsAndBindsTheUser() {
		// The manager password comes from the system property of the same key.
		System.setProperty("ldap.manager.password", "manager-secret");
		try {
			LDAPAuthenticator authenticator = authenticator("ldap.manager.dn", "cn=manager,dc=example,dc=com",
					"ldap.user.search.base", "ou=people,dc=example,dc=com", "ldap.user.search.filter", "(uid={user})");
			authenticator.authenticate("alice", "alice-ldap".toCharArray());
			assertRefused(authenticator, "alice", "wrong", AUTHENTICATION_ERROR);
			// The user name cannot widen the search filter.
			assertRefused(authenticator, "al*", "alice-ldap", "Error while looking up in LDAP");
		} finally {
			System.clearProperty("ldap.manager.password");
		}
		// Without ldap.user.search.base, the manager search is refused as an incomplete
		// configuration. The manager password property has already been cleared at this point.
		assertRefused(authenticator("ldap.manager.dn", "cn=manager,dc=example,dc=com", "ldap.user.search.filter",
				"(uid={user})"), "alice", "alice-ldap", "The LDAP configuration in the server is incomplete");
		// Neither a DN pattern nor a manager: no DN to bind with.
		assertRefused(authenticator(), "alice", "alice-ldap", AUTHENTICATION_ERROR);
	}

	@Test
	public void blankPasswordsAreRefused() {
		LDAPAuthenticator authenticator = authenticator("ldap.dn.pattern", PEOPLE);
		assertRefused(authenticator, "alice", "", LDAPAuthenticator.EMPTY_PASSWORD_MESSAGE);
		assertRefused(authenticator, "alice", "  ", LDAPAuthenticator.EMPTY_PASSWORD_MESSAGE);
	}

	@Test
	public void configurationErrorsThrow() {
		// Three property sets that must each be rejected: no ldap.url at all, a DN pattern without
		// {user}, and a trust store path that does not exist in the folder.
		String[][] errors = { {}, { "ldap.url", url, "ldap.dn.pattern", "uid=alice" },
				{ "ldap.url", url, "ldap.truststore.path", "missing.p12" } };
		for (String[] keysAndValues : errors) {
			Properties properties = new Properties();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
			}
			try {
				// The config constructor is called directly, without the factory, so it must do
				// the validation itself.
				new LDAPAuthenticatorConfig(properties, folder.getRoot());
				fail("Accepted " + properties);
			} catch (IllegalArgumentException e) {
				// Expected
			}
		}
	}
}
