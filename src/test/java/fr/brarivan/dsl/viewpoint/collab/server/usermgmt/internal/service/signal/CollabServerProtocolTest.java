/*
 * Opens a raw COLLAB signal protocol to the server and sends signal 201 with a repository name,
 * reading back whether the client should store the password. The answer is true for a plain users
 * file. It is false for a users file that delegates to LDAP and for the LDAP authenticator alone.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.service.signal;

import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.repository;
import static fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport.write;
import static org.junit.Assert.assertEquals;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.CollabServerTestSupport;

import java.io.File;

import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollabServerProtocolTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static boolean isPasswordToStore(SignalProtocol<?> protocol, String repositoryName) throws Exception {
		// The request writes the repository name as a string and the confirmation reads one
		// boolean; send waits for that answer.
		return new RequestWithConfirmation<Boolean>(protocol, (short) 201) {
			@Override
			protected void requesting(ExtendedDataOutputStream out) throws Exception {
				out.writeString(repositoryName);
			}

			@Override
			protected Boolean confirming(ExtendedDataInputStream in) throws Exception {
				return in.readBoolean();
			}
		}.send();
	}

	@Test
	public void passwordIsStoredUnlessLdapChecksIt() throws Exception {
		File root = folder.getRoot();
		String users = "users.file.path=" + write(root, "users.properties", "alice=alice-secret\n").getAbsolutePath();
		// No directory is reached: the answer depends on the configuration alone.
		int port = CollabServerTestSupport.start(root,
				repository("file", "userManager", "collab_file", write(root, "users-file.properties", users))
						+ repository("file-ldap", "userManager", "collab_file", write(root, "users-file-ldap.properties",
								users + "\nauth.type=ldap\nauth.ldap.url=ldap://localhost:1\n"))
						+ repository("ldap", "authenticator", "ldap",
								write(root, "ldap.properties", "ldap.url=ldap://localhost:1\n")));

		// The protocol name must match the one the server registers, or the connection has nothing
		// to answer signal 201.
		SignalProtocol<Object> protocol = new SignalProtocol<Object>("COLLAB");
		protocol.open(CollabServerTestSupport.connect(port));
		// Only the repository whose users file checks passwords itself answers true.
		assertEquals(true, isPasswordToStore(protocol, "file"));
		assertEquals(false, isPasswordToStore(protocol, "file-ldap"));
		assertEquals(false, isPasswordToStore(protocol, "ldap"));
	}
}
