/*
 * Checks that with ldap.tls.enabled the authenticator uses StartTLS and trusts the configured
 * PKCS12 store. A self-signed certificate is generated into the temporary folder. Two
 * authenticators are built, one with a DN pattern and one with a manager search. Both must bind on
 * a StartTLS directory that serves this certificate and fail to connect to a plain one.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap;

import static org.junit.Assert.assertEquals;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport;

import java.io.File;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * In a JVM of its own (see pom.xml): the authenticator sets the JVM-wide trust store once.
 */
public class LDAPStartTLSTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startTlsBindTrustsTheConfiguredStore() throws Exception {
		File store = new File(folder.getRoot(), "server.p12");
		// Writes a self-signed certificate for localhost into server.p12. The DNS subject
		// alternative name matches the localhost host of the LDAP URLs.
		assertEquals(ResultCode.SUCCESS,
				ManageCertificates.main(System.in, System.out, System.err, "generate-self-signed-certificate", "--keystore",
						store.getPath(), "--keystore-password", "store-secret", "--keystore-type", "PKCS12", "--alias",
						"server", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost"));
		Properties properties = new Properties();
		properties.setProperty("ldap.url", "ldap://localhost");
		properties.setProperty("ldap.dn.pattern", LDAPAuthenticatorTest.PEOPLE);
		properties.setProperty("ldap.tls.enabled", "true");
		// Found in the configuration folder.
		properties.setProperty("ldap.truststore.path", store.getName());
		properties.setProperty("ldap.truststore.passphrase", "store-secret");
		// Made before anything loads the default SSL context, which reads the trust store it sets.
		LDAPAuthenticator authenticator = LDAPAuthenticatorTest.authenticator(properties, folder.getRoot());
		// The same properties object is reused: the pattern is removed and manager settings are
		// added, with the manager password given as a property, to build a second authenticator
		// that finds alice by search.
		properties.remove("ldap.dn.pattern");
		properties.setProperty("ldap.manager.dn", "cn=manager,dc=example,dc=com");
		properties.setProperty("ldap.manager.password", "manager-secret");
		properties.setProperty("ldap.user.search.base", "ou=people,dc=example,dc=com");
		properties.setProperty("ldap.user.search.filter", "(uid={user})");
		LDAPAuthenticator manager = LDAPAuthenticatorTest.authenticator(properties, folder.getRoot());
		// The directory presents the generated certificate, which the authenticators trust through
		// the configured store.
		InMemoryDirectoryServer directory = LDAPAuthenticatorTest.startDirectory(new SSLUtil(
				new KeyStoreKeyManager(store, "store-secret".toCharArray()), new TrustAllTrustManager())
						.createSSLSocketFactory());
		try {
			// The directory's port is known only once it has started, so the URL on each
			// authenticator's config is replaced before binding.
			authenticator.getConfig().setUrl("ldap://localhost:" + directory.getListenPort());
			authenticator.authenticate("alice", "alice-ldap".toCharArray());
			CollabServerTestSupport.assertRefused(authenticator, "alice", "wrong", "Error while authenticating against LDAP");
			manager.getConfig().setUrl(authenticator.getConfig().getUrl());
			manager.authenticate("alice", "alice-ldap".toCharArray());
			// A directory without StartTLS refuses the request.
			InMemoryDirectoryServer plain = LDAPAuthenticatorTest.startDirectory(null);
			authenticator.getConfig().setUrl("ldap://localhost:" + plain.getListenPort());
			CollabServerTestSupport.assertRefused(authenticator, "alice", "alice-ldap", "Error while connecting to the LDAP");
			// The manager search does not bind without TLS either.
			manager.getConfig().setUrl(authenticator.getConfig().getUrl());
			CollabServerTestSupport.assertRefused(manager, "alice", "alice-ldap", "Error while connecting to the LDAP");
			plain.shutDown(true);
		} finally {
			directory.shutDown(true);
		}
	}
}
