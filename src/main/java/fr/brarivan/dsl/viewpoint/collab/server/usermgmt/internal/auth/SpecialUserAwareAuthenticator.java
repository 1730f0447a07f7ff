package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth;

import java.util.function.BiFunction;

/**
 * Interface for authenticators that can authenticate special users.
 *
 */
public interface SpecialUserAwareAuthenticator {

	/**
	 * Set the function allowing the authentication of special users (eg. web admin).
	 * @param isSpecialUserAuthenticator The function allowing the authentication of special users.
	 */
	void setSpecialUserAuthenticator(BiFunction<String, char[], Boolean> isSpecialUserAuthenticator);
}
