/*
 * Starts one server per class with a repository named repo, whose collab_file user manager reads a
 * one-user file. Real CDO sessions are opened over TCP to check that password, unknown-user and
 * special-user rules reach clients. A last test checks that the jar manifest names this bundle and
 * an OSGi activator.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal;

import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.assertSessionRefused;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.openSession;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.repository;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager.CollabFileUserManager;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.session.CDOSession;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollabServerLauncherTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static int port;

	private static IRepository repository;

	@BeforeClass
	public static void startServer() throws Exception {
		File users = write(folder.getRoot(), "users.properties", "alice=alice-secret\n");
		File usersConfig = write(folder.getRoot(), "users-file.properties", "users.file.path=" + users.getAbsolutePath());
		// start returns the acceptor port. The repository is read back from the support class's
		// static array; index 0 is the only repository in this configuration.
		port = CollabServerTestSupport.start(folder.getRoot(), repository("repo", "userManager", "collab_file", usersConfig));
		repository = CollabServerTestSupport.repositories[0];
	}

	@Test
	public void listedUserWithRightPasswordGetsASession() {
		CDOSession session = openSession(port, "repo", "alice", "alice-secret");
		assertFalse(session.isClosed());
		session.close();
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertSessionRefused(port, "repo", "alice", "wrong", "Access denied");
	}

	@Test
	public void unlistedUserIsRefused() {
		assertSessionRefused(port, "repo", "mallory", "alice-secret", "No such user");
	}

	/**
	 * The launcher installs the user manager as the session manager's authenticator, so it can be
	 * cast back and given a special-user function that admits admin without a file entry.
	 */
	@Test
	public void specialUserIsLetInWithoutBeingListed() {
		((CollabFileUserManager) repository.getSessionManager().getAuthenticator())
				.setSpecialUserAuthenticator((user, password) -> "admin".equals(user));
		openSession(port, "repo", "admin", "any").close();
		// mallory is not admin, so the users file still decides and refuses him as unknown.
		assertSessionRefused(port, "repo", "mallory", "any", "No such user");
	}

	@Test
	public void bundleManifestNamesTheActivator() throws Exception {
		// The manifest is resolved against the code source location of the launcher class, so the
		// check reads the manifest of the built bundle.
		Attributes manifest = new Manifest(new URL(CollabServerLauncher.class.getProtectionDomain().getCodeSource().getLocation(), "META-INF/MANIFEST.MF").openStream())
				.getMainAttributes();
		// The symbolic name must be the bundle id followed by a semicolon, so an id that is only a
		// prefix of a longer name fails.
		assertTrue(manifest.getValue("Bundle-SymbolicName").startsWith(OM.BUNDLE_ID + ";"));
		assertTrue(org.osgi.framework.BundleActivator.class
				.isAssignableFrom(Class.forName(manifest.getValue("Bundle-Activator"))));
	}
}
