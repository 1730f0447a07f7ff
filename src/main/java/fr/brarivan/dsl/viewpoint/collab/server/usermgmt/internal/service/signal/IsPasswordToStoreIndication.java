package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.service.signal;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorDelegate;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap.LDAPAuthenticator;

import org.eclipse.emf.cdo.spi.server.PluginRepositoryProvider;
import org.eclipse.net4j.signal.IndicationWithResponse;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;
import org.eclipse.net4j.util.security.IAuthenticator;

/**
 * Tells the client whether to store the password for a named repository.
 */
public class IsPasswordToStoreIndication extends IndicationWithResponse {

	private String repositoryName;

	/**
	 * Default constructor
	 * 
	 * @param protocol
	 *            Protocole for the signalling
	 */
	public IsPasswordToStoreIndication(SignalProtocol<?> protocol) {
		// The ID must match the case in CollabServerProtocol.createSignalReactor.
		super(protocol, (short) 201);
	}

	@Override
	protected void indicating(ExtendedDataInputStream in) throws Exception {
		repositoryName = in.readString();
	}

	@Override
	protected void responding(ExtendedDataOutputStream out) throws Exception {
		// The answer is false only when the repository authenticator is a delegate wrapping an
		// LDAPAuthenticator. A bare LDAPAuthenticator is its own delegate, so it yields false too.
		boolean isPasswordToStore = true;
		IAuthenticator authenticator = PluginRepositoryProvider.INSTANCE.getRepository(repositoryName).getSessionManager()
				.getAuthenticator();
		// We need to know if the nested Authenticator of the IAuthenticatorDelegate is an LDAPAuthenticator
		if (authenticator instanceof IAuthenticatorDelegate) {
			isPasswordToStore = !(((IAuthenticatorDelegate) authenticator)
					.getAuthenticator() instanceof LDAPAuthenticator);
		}
		out.writeBoolean(isPasswordToStore);
	}
}
