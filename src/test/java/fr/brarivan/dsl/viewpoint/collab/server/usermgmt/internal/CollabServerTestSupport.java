/*
 * Shared helpers for the server tests. start writes a cdo-server.xml with one TCP acceptor on a
 * free port plus any repository elements, passes it to the launcher and keeps the repositories in
 * a static field. connect and openSession act as fresh clients, and the two assert methods check
 * that a session or a direct authentication is refused with a given message.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.security.IAuthenticator;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;

/**
 * Starts the server through {@link CollabServerLauncher} on a cdo-server.xml written by the test,
 * and connects CDO clients to it over TCP.
 */
public final class CollabServerTestSupport {

	/** The repositories of the last start. */
	public static IRepository[] repositories;

	private CollabServerTestSupport() {
	}

	/**
	 * Overwrites any file of the same name and writes the content as UTF-8.
	 */
	public static File write(File folder, String name, String content) throws IOException {
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * @return the port of the started TCP acceptor
	 */
	public static int start(File folder, String repositoryElements) throws Exception {
		int port;
		// A socket bound to port 0 gets a free port from the system. It is closed at once so the
		// acceptor can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// repositoryElements may be empty. That gives a server with an acceptor and no repository,
		// which some tests use only to set up the extension registry.
		repositories = CollabServerLauncher.start(write(folder, "cdo-server.xml", "<cdoServer><acceptor type=\"tcp\" listenAddr=\"localhost\" port=\""
				+ port + "\"/>" + repositoryElements + "</cdoServer>"));
		return port;
	}

	/**
	 * For example, repository("repo", "userManager", "collab_file", f) gives <repository
	 * name="repo"><userManager type="collab_file" description="/abs/f"/><store
	 * type="mem"/></repository>. The mem store type matches the factory the launcher registers.
	 */
	public static String repository(String name, String element, String type, File description) {
		return "<repository name=\"" + name + "\"><" + element + " type=\"" + type + "\" description=\""
				+ description.getAbsolutePath() + "\"/><store type=\"mem\"/></repository>";
	}

	/**
	 * A new client container and connector each time, as separate clients have.
	 */
	public static IConnector connect(int port) {
		IManagedContainer clientContainer = ContainerUtil.createContainer();
		Net4jUtil.prepareContainer(clientContainer);
		TCPUtil.prepareContainer(clientContainer);
		CDONet4jUtil.prepareContainer(clientContainer);
		clientContainer.activate();
		return TCPUtil.getConnector(clientContainer, "localhost:" + port);
	}

	/**
	 * Each session gets its own connector and sends its credentials through a
	 * PasswordCredentialsProvider. A refused login comes out as a runtime exception from
	 * openNet4jSession.
	 */
	public static CDOSession openSession(int port, String repository, String user, String password) {
		CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
		configuration.setConnector(connect(port));
		configuration.setRepositoryName(repository);
		configuration.setCredentialsProvider(new PasswordCredentialsProvider(user, password));
		return configuration.openNet4jSession();
	}

	public static void assertSessionRefused(int port, String repository, String user, String password, String reason) {
		try {
			// fail throws an AssertionError, which is not a RuntimeException, so the catch below
			// does not swallow it.
			openSession(port, repository, user, password).close();
			fail(user + " got a session");
		} catch (RuntimeException e) {
			// String.valueOf turns a null message into the text null, so the check still runs.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains(reason));
		}
	}

	public static void assertRefused(IAuthenticator authenticator, String user, String password, String reason) {
		try {
			authenticator.authenticate(user, password.toCharArray());
			fail(user + " was let in");
		} catch (SecurityException e) {
			// Here the message must start with the reason, not merely contain it as in
			// assertSessionRefused.
			assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
		}
	}
}
