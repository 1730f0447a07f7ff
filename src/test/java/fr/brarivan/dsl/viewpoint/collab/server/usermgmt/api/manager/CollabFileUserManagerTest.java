/*
 * Tests the users-file manager built by its factory. Each test writes a fresh users file and a
 * config that names it, then creates and activates the manager. The tests cover loading order and
 * trimming, rewriting the file on add, falling back to the file when the auth type is unknown, and
 * passing the special-user function to an LDAP delegate. A server starts once per class so the
 * extension registry exists before any factory lookup.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager;

import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.assertRefused;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollabFileUserManagerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// The start makes the extension registry that every users-file configuration reaches.
		CollabServerTestSupport.start(folder.getRoot(), "");
	}

	/**
	 * Each call uses a new folder, so tests never share a users file. The delegate text is
	 * appended after the users.file.path line, so an empty string leaves the file alone to decide.
	 * The manager is activated before it is returned, since every test reads or authenticates
	 * right away.
	 */
	private static CollabFileUserManager create(String users, String delegate) throws Exception {
		File usersFile = write(folder.newFolder(), "users.properties", users);
		File config = write(usersFile.getParentFile(), "users-file.properties",
				"users.file.path=" + usersFile.getAbsolutePath() + "\n" + delegate);
		CollabFileUserManager manager = (CollabFileUserManager) new CollabFileUserManagerFactory()
				.create(config.getAbsolutePath());
		LifecycleUtil.activate(manager);
		return manager;
	}

	@Test
	public void loadTrimsPasswordsAndKeepsTheFileOrder() throws Exception {
		// The spaces after zoe-secret are dropped. The ids come back in file order (zoe, alice,
		// mike, bob), not sorted.
		CollabFileUserManager manager = create("zoe = zoe-secret  \nalice=alice-secret\nmike=m\nbob=b\n", "");
		assertEquals(Arrays.asList("zoe", "alice", "mike", "bob"), manager.getUserIds());
		assertArrayEquals("zoe-secret".toCharArray(), manager.getPassword("zoe"));
		manager.authenticate("zoe", "zoe-secret".toCharArray());
	}

	@Test
	public void addUserRewritesTheFileUnderItsHeader() throws Exception {
		CollabFileUserManager manager = create("alice=alice-secret\n", "");
		manager.addUser("carol", "carol-secret".toCharArray());
		List<String> lines = Files.readAllLines(new File(manager.getFileName()).toPath());
		assertTrue(lines.get(0), lines.get(0).startsWith("#User database "));
		assertTrue(lines.contains("carol=carol-secret"));
		assertTrue(lines.contains("alice=alice-secret"));
	}

	@Test
	public void unknownAuthTypeFallsBackToTheUsersFile() throws Exception {
		// auth.type=unknown names no delegate, so the file password decides: alice-secret passes
		// and wrong is refused with Access denied.
		CollabFileUserManager manager = create("alice=alice-secret\n", "auth.type=unknown\nauth.url=x\n");
		manager.authenticate("alice", "alice-secret".toCharArray());
		assertRefused(manager, "alice", "wrong", "Access denied");
	}

	@Test
	public void specialUserFunctionIsHandedOnToTheDelegate() throws Exception {
		// No directory listens on port 1: only the special-user function can let the user in.
		CollabFileUserManager manager = create("alice=alice-secret\n",
				"auth.type=ldap\nauth.ldap.url=ldap://localhost:1\nauth.ldap.dn.pattern=uid={user}\n");
		manager.setSpecialUserAuthenticator((user, password) -> "admin".equals(user));
		manager.authenticate("admin", "any".toCharArray());
		// alice does not match the special-user function, so she goes to the LDAP delegate, which
		// cannot connect; even her file password is refused.
		assertRefused(manager, "alice", "alice-secret", "Error while connecting to the LDAP");
	}
}
