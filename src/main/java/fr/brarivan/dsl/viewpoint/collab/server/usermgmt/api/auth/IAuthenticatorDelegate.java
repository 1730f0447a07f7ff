/*
 * Gives access to the authenticator that an object hands its authentication checks to.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth;

import org.eclipse.net4j.util.security.IAuthenticator;

public interface IAuthenticatorDelegate {
   /**
    * @return the registered authenticator
    */
   IAuthenticator getAuthenticator();
}
