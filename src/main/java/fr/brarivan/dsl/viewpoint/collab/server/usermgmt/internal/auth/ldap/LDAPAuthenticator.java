package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorDelegate;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.SpecialUserAwareAuthenticator;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.function.BiFunction;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.eclipse.net4j.util.security.IAuthenticator;
import org.slf4j.LoggerFactory;

/**
 * Authenticates users against an LDAP server, either by binding with the configured distinguished names
 * or by looking up the user's distinguished name through a manager account.
 * 
 */
public class LDAPAuthenticator implements IAuthenticator, IAuthenticatorDelegate, SpecialUserAwareAuthenticator {

	public static final String EMPTY_PASSWORD_MESSAGE = "LDAP authentication does not accept emtpy passwords.";

	private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";

	private static final String JAVAX_NET_SSL_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	private static final String AUTHENTICATION_MODE = "simple";

	private static final String AUTHENTICATION_ERROR = "Error while authenticating against LDAP";

	private static final String ERROR_MESSAGE = "Error while connecting to the LDAP";

	private static final String LDAP_SEARCH_USER_ERROR = "Error while looking up in LDAP. Search query returned no users.";

	private static final String INCOMPLETE_LDAP_CONFIGURATION = "The LDAP configuration in the server is incomplete";

	private static final String JNDI_LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private static final String JAVA_NAMING_LDAP_VERSION = "java.naming.ldap.version";

	private static final String COM_SUN_JNDI_DNS_TIMEOUT_RETRIES = "com.sun.jndi.dns.timeout.retries";

	private static final String COM_SUN_JNDI_DNS_TIMEOUT_INITIAL = "com.sun.jndi.dns.timeout.initial";

	private static final String COM_SUN_JNDI_LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

	private static final String LDAP_AUTHENTICATING = "LDAP - Authentication of '{}'.";

	private static final String LDAP_AUTHENTICATION_SUCCESSFUL = "LDAP - Authentication successful: '{}'.";

	private static final String LDAP_AUTHENTICATION_FAILED = "LDAP - Authentication failed for '{}' with error : '{}'";

	private LDAPAuthenticatorConfig config;

	private BiFunction<String, char[], Boolean> authenticateSpecialUserFunction;

	/**
	 * Creates the authenticator from a given configuration.
	 * 
	 * @param config
	 *            the configuration
	 */
	public LDAPAuthenticator(LDAPAuthenticatorConfig config) {
		this.config = config;
		setTrustStore(config);
	}

	@Override
	public void authenticate(String userID, char[] password) throws SecurityException {
		LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").info(LDAP_AUTHENTICATING,
				userID);
		// The special-user check runs before the empty-password rule. An accepted special user
		// never reaches LDAP.
		boolean isSpecialUser = false;
		if (authenticateSpecialUserFunction != null) {
			isSpecialUser = authenticateSpecialUserFunction.apply(userID, password);
			if (isSpecialUser) {
				LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
				.trace(LDAP_AUTHENTICATION_SUCCESSFUL, userID);
				return;
			}
		}
		// Null, empty and whitespace-only passwords are refused, because an LDAP simple bind with
		// an empty password can be accepted by a server as an anonymous bind.
		if (password == null || password.length == 0
				|| String.valueOf(password).trim().isEmpty()) {
			LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(
					LDAP_AUTHENTICATION_FAILED, userID, EMPTY_PASSWORD_MESSAGE);
			throw new SecurityException(EMPTY_PASSWORD_MESSAGE);
		}

		// Binding with DN patterns is used when patterns exist or no manager DN is set. The
		// manager search runs only with no patterns and a non-empty manager DN.
		if (!config.getDnPatterns().isEmpty() || config.getManagerDN() == null || config.getManagerDN().isEmpty()) {
			InitialLdapContext context = null;
			Collection<String> userDNList = config.getDistinguishedNamesForUser(userID);
			String filter = config.getFilter();
			try {
				// Authenticating with the distinguished names of the user. The connection is still
				// anonymous, so StartTLS is negotiated before canBind adds any credentials.
				context = connect(buildEnvironment());
				if (!canBind(context, userDNList, password, filter)) {
					// Authentication failed
					LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(
							LDAP_AUTHENTICATION_FAILED, userID, AUTHENTICATION_ERROR);
					throw new SecurityException(AUTHENTICATION_ERROR);
				}
			} catch (NamingException | IOException e) {
				// Error while connecting with LDAP
				LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(
						LDAP_AUTHENTICATION_FAILED, userID, ERROR_MESSAGE);
				// Connection and TLS failures report ERROR_MESSAGE. AUTHENTICATION_ERROR is kept
				// for rejected credentials or an unmatched filter, and that SecurityException is
				// not caught here.
				throw new SecurityException(ERROR_MESSAGE, e);
			} finally {
				if (context != null) {
					try {
						// A failed close is ignored so it cannot replace the authentication
						// outcome.
						context.close();
					} catch (NamingException e) {
						// Ignore
					}
				}
			}
		} else {
			this.authenticateUsingManager(userID, password);
		}
		LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
		.trace(LDAP_AUTHENTICATION_SUCCESSFUL, userID);
	}

	/**
	 * This is a two-step login. The manager account searches for the user's entry, then a bind as
	 * that entry's DN checks the password. It needs a non-blank search filter and a non-empty
	 * manager password.
	 */
	public void authenticateUsingManager(String userID, char[] password) throws SecurityException {
		// This goes under the principle that if no distinguished names are set, we use some way to query
		// the LDAP to get the DN of the user
		String userSearchFilter = this.getConfig().getUserSearchFilterForUser(userID);
		if (userSearchFilter == null || userSearchFilter.trim().isEmpty()
				|| getConfig().getManagerPassword() == null || getConfig().getManagerPassword().isEmpty()) {
			// Incomplete configuration
			LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").info(
					LDAP_AUTHENTICATION_FAILED, userID, INCOMPLETE_LDAP_CONFIGURATION);
			throw new SecurityException(INCOMPLETE_LDAP_CONFIGURATION);
		} else {
			InitialDirContext context = null;
			try {
				String userSearchBase = this.getConfig().getUserSearchBase();
				// Step 1: We search for the user using directory context (userId / manager)
				context = connect(buildSearchEnvironment());
				SearchControls ctrls = new SearchControls();
				ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

				NamingEnumeration<SearchResult> answers = context.search(userSearchBase, userSearchFilter, ctrls);
				if (!answers.hasMoreElements()) {
					LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(
							LDAP_AUTHENTICATION_FAILED, userID, LDAP_SEARCH_USER_ERROR);
					throw new SecurityException(LDAP_SEARCH_USER_ERROR);
				} else {
					// Only the first search result is used; further matches are ignored.
					SearchResult result = answers.nextElement();
					String user = result.getNameInNamespace();
					// Close the results, then the context, so that its connection is released
					answers.close();
					context.close();
					// Step 2: We do authentication based on the userID found
					try {
						Properties authEnv = new Properties();
						authEnv.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_CTX_FACTORY);
						authEnv.put(Context.PROVIDER_URL, getConfig().getUrl());
						authEnv.put(Context.SECURITY_PRINCIPAL, user);
						authEnv.put(Context.SECURITY_CREDENTIALS, password);
						// Opening the context performs the bind, so reaching the next line means
						// the password was accepted.
						context = connect(authEnv);

					} catch (AuthenticationException e) {
						LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(
								LDAP_AUTHENTICATION_FAILED, userID, AUTHENTICATION_ERROR);
						throw new SecurityException(AUTHENTICATION_ERROR);
					}
				}
			} catch (NamingException | IOException e) {
				// Error while connecting with LDAP
				LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j").error(
						LDAP_AUTHENTICATION_FAILED, userID, ERROR_MESSAGE);
				throw new SecurityException(ERROR_MESSAGE, e);
			} finally {
				if (context != null) {
					try {
						context.close();
					} catch (NamingException e) {
						// Ignore
					}
				}
			}
		}

	}

	/**
	 * Checks the binding of the user against each distinguished name in the list.
	 * 
	 * @param context
	 *            the ldap context
	 * @param userDNList
	 *            the list distinguished names for the user
	 * @param password
	 *            the credentials
	 * @param filter
	 *            the filter to use
	 * @return <code>true</code> if the user can be authenticated against one of the distinguished names,
	 *         <code>false</code> otherwise
	 * @throws NamingException
	 *             on error on the naming
	 */
	private boolean canBind(LdapContext context, Collection<String> userDNList, char[] password, String filter)
	throws NamingException {
		// The first DN that binds and passes the filter wins. An empty list gives false, so
		// authentication fails.
		for (String userDN : userDNList) {
			if (canBind(context, userDN, password, filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the binding of the user against the given distinguished name.
	 * 
	 * @param context
	 *            the ldap context
	 * @param userDN
	 *            the distiguished name for the user
	 * @param password
	 *            the credentials
	 * @param filter
	 *            the filter to use
	 * @return <code>true</code> if the user can be authenticated against the distinguished name,
	 *         <code>false</code> otherwise
	 * @throws NamingException
	 *             on error on the naming
	 */
	private boolean canBind(LdapContext context, String userDN, char[] password, String filter)
	throws NamingException {
		boolean canBind = false;
		try {
			setCredentials(context, userDN, password);
			// The reconnect re-binds with the credentials just added to the environment. A wrong
			// password surfaces here as AuthenticationException.
			context.reconnect(context.getConnectControls());
			if (filter == null || filter.isEmpty()) {
				canBind = true;
			} else {
				canBind = filterUser(context, userDN, filter);
			}
		} catch (AuthenticationException e) {
			canBind = false;
		} catch (NamingException e) {
			throw e;
		}
		return canBind;
	}

	/**
	 * Checks if the given user matches the given filter.
	 * 
	 * @param context
	 *            the ldap context
	 * @param userDN
	 *            the distinguished name of the user
	 * @param filter
	 *            the filter to use
	 * @return true if the user matches the filter, false otherwise
	 */
	private boolean filterUser(LdapContext context, String userDN, String filter) {
		boolean passFilter = false;
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			NamingEnumeration<SearchResult> results = null;
			// This checks if a user is logging in "userId@domain.tld" format as often happens in active
			// directory. If the user identifies himself this way, we use the userID provided and the row DN
			// on the domain given
			if (userDN.contains("@")) {
				String[] splitedDN = userDN.split("@");
				String userId = splitedDN[0];
				String dc = "DC=" + splitedDN[1];
				dc = dc.replaceAll("\\.", ",DC=");
				results = context.search(dc, "(&(sAMAccountName=" + escapeFilterValue(userId) + ")(" + filter + "))",
						constraints);
			} else {
				// This is a subtree search rooted at the user's own DN, so any entry at or under
				// it that matches the filter lets the user pass.
				results = context.search(userDN, filter, constraints);
			}
			if (results != null && results.hasMore()) {
				passFilter = true;
				// Results left open keep the connection open after the context is closed.
				results.close();
			}
		} catch (NamingException e) {
			// A failing search counts as not matching, which gives an authentication error rather
			// than a connection error.
			passFilter = false;
		}
		return passFilter;
	}

	/**
	 * Escapes the special characters of a value to be inserted in an LDAP search filter (RFC 4515).
	 * 
	 * @param value
	 *            the value to escape
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value) {
		// Example: "j(d)*" becomes "j\28d\29\2a", so user input cannot change the structure of the
		// filter.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Builds the JNDI environment for the context to be used to authenticate a user.
	 * 
	 * @return the JNDI environment
	 */
	private Properties buildEnvironment() {
		final Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_CTX_FACTORY);
		env.put(JAVA_NAMING_LDAP_VERSION, "3");
		// The connect timeout is 10000 ms (10 s). DNS lookups start with a 2000 ms timeout and
		// retry 3 times.
		env.put(COM_SUN_JNDI_LDAP_CONNECT_TIMEOUT, "10000");
		env.put(COM_SUN_JNDI_DNS_TIMEOUT_INITIAL, "2000");
		env.put(COM_SUN_JNDI_DNS_TIMEOUT_RETRIES, "3");
		env.put(Context.PROVIDER_URL, getConfig().getUrl());
		return env;
	}

	/**
	 * Opens a context bound with the principal and credentials of the given environment, or an
	 * anonymous one when it names no principal. With TLS enabled, the credentials are sent only
	 * once StartTLS is negotiated on the still anonymous connection.
	 * 
	 * @param environment
	 *            the JNDI environment
	 * @return the bound context
	 * @throws NamingException
	 *             on error on the naming, such as rejected credentials
	 * @throws IOException
	 *             on error while negotiating TLS
	 */
	private InitialLdapContext connect(Properties environment) throws NamingException, IOException {
		if (!config.isTlsEnabled()) {
			return new InitialLdapContext(environment, null);
		}
		Object principal = environment.remove(Context.SECURITY_PRINCIPAL);
		Object credentials = environment.remove(Context.SECURITY_CREDENTIALS);
		InitialLdapContext context = new InitialLdapContext(environment, null);
		try {
			StartTlsResponse tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
			tls.negotiate();
			if (principal != null) {
				context.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
				context.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
				// As in canBind, the reconnect binds on the same connection, now under TLS.
				context.reconnect(context.getConnectControls());
			}
		} catch (NamingException | IOException e) {
			context.close();
			throw e;
		}
		return context;
	}

	/**
	 * Sets the credentials of the user on the given context.
	 * 
	 * @param context
	 *            the ldap context
	 * @param userDN
	 *            the distinguished name of the user
	 * @param password
	 *            the credentials of the user
	 * @throws NamingException
	 *             on error on the naming
	 */
	private void setCredentials(LdapContext context, String userDN, char[] password) throws NamingException {
		context.addToEnvironment(Context.SECURITY_AUTHENTICATION, AUTHENTICATION_MODE);
		context.addToEnvironment(Context.SECURITY_PRINCIPAL, userDN);
		context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
	}

	/**
	 * Sets the truststore properies on the JVM hosting the authenticator.
	 * 
	 * @param configuration
	 *            the authenticator configuration
	 */
	private void setTrustStore(LDAPAuthenticatorConfig configuration) {
		String trustStorePath = configuration.getTrustStorePath();
		char[] passphrase = configuration.getTrustStorePassphrase();
		if (trustStorePath != null) {
			// These are JVM-wide properties, set only when no trust store is configured yet. An
			// existing setting, or the first authenticator created, wins. A path with a null
			// passphrase throws NullPointerException.
			String propTrustStore = System.getProperty(JAVAX_NET_SSL_TRUST_STORE);
			if (propTrustStore == null) {
				System.setProperty(JAVAX_NET_SSL_TRUST_STORE, trustStorePath);
				System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD, new String(passphrase));
			}
		}
	}

	/**
	 * Returns the configuration.
	 * 
	 * @return the configuration
	 */
	public LDAPAuthenticatorConfig getConfig() {
		return config;
	}

	/**
	 * Sets the configuration.
	 * 
	 * @param config
	 *            the configuration to set
	 */
	public void setConfig(LDAPAuthenticatorConfig config) {
		this.config = config;
	}

	@Override
	public IAuthenticator getAuthenticator() {
		return this;
	}

	/**
	 * Builds a JNDI environment for use to search for users
	 * 
	 * @return the JNDI environment
	 */
	private Properties buildSearchEnvironment() {
		Properties env = buildEnvironment();
		String managerDN = getConfig().getManagerDN();
		// Empty manager values are left out of the environment instead of being sent as blank
		// credentials.
		if (managerDN != null && !managerDN.isEmpty()) {
			env.put(Context.SECURITY_PRINCIPAL, managerDN);
		}
		String managerPassword = getConfig().getManagerPassword();
		if (managerPassword != null && !managerPassword.isEmpty()) {
			env.put(Context.SECURITY_CREDENTIALS, managerPassword);
		}
		return env;
	}

	@Override
	public void setSpecialUserAuthenticator(BiFunction<String, char[], Boolean> isSpecialUserAuthenticator) {
		// Null turns the special-user check off.
		authenticateSpecialUserFunction = isSpecialUserAuthenticator;
	}
}
