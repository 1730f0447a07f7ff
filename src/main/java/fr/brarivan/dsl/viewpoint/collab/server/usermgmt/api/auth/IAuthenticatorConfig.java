package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth;

import org.eclipse.net4j.util.security.IAuthenticator;

/**
 * Built by the registry from the auth.-stripped properties of one authenticator type.
 */
public interface IAuthenticatorConfig  {
   /**
    * @return a new authenticator built from this configuration
    */
   IAuthenticator instanciateAuthenticator();
}
