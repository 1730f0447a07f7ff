/*
 * Builds LDAP authentication settings from a Properties object and a configuration folder,
 * checking values as it reads them. Construction throws IllegalArgumentException in three cases:
 * the URL is missing or blank, a DN pattern lacks the user placeholder, or a trust store path
 * exists neither as given nor under the folder. The manager account and the trust store passphrase
 * are looked up through CollabConfigurationHelper, with the file's value passed alongside the key.
 * Once built, the object turns a user ID into candidate distinguished names and a search filter,
 * escaping the ID for each syntax, and hands itself to the LDAP authenticator it creates.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.ldap;

import fr.brarivan.dsl.viewpoint.collab.common.internal.helper.CollabConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.net4j.util.security.IAuthenticator;

public class LDAPAuthenticatorConfig implements IAuthenticatorConfig {

	private static final String TRUE = "true";

	/**
	 * The escaped user ID replaces this placeholder in DN patterns and in the user search filter,
	 * so "uid={user},ou=people" with "bob" gives "uid=bob,ou=people".
	 */
	private static final String PATTERN_USER_PART = "{user}";

	private static final String KEY_URL = "ldap.url";

	private static final String KEY_TLS_ENABLED = "ldap.tls.enabled";

	/**
	 * Keys match either exactly or as this prefix followed by a dot, so several patterns can be
	 * given as ldap.dn.pattern, ldap.dn.pattern.1, ldap.dn.pattern.2 and so on.
	 */
	private static final String KEY_DN_PATTERN = "ldap.dn.pattern";

	private static final String KEY_FILTER = "ldap.filter";

	private static final String KEY_USER_SEARCH_FILTER = "ldap.user.search.filter";

	private static final String KEY_USER_SEARCH_BASE = "ldap.user.search.base";

	private static final String KEY_MANAGER_DN = "ldap.manager.dn";

	private static final String KEY_MANAGER_PASSWORD = "ldap.manager.password";

	private static final String KEY_TRUSTSTORE_PATH = "ldap.truststore.path";

	private static final String KEY_TRUSTSTORE_PASSPHRASE = "ldap.truststore.passphrase";

	/**
	 * The constructor always overwrites this default from the properties.
	 */
	private boolean tlsEnabled = true;

	private String url;

	private String trustStorePath;

	private char[] trustStorePassphrase;

	private Collection<String> dnPatterns;

	private String filter;

	private String userSearchBase;

	private String userSearchFilter;

	private String managerDN;

	private String managerPassword;

	private File configurationFolder;

	public LDAPAuthenticatorConfig(Properties props, File configurationFolder) {
		// This is assigned first because setTrustStorePath, called below, resolves relative paths
		// against this folder.
		this.configurationFolder = configurationFolder;

		// Boolean
		String tlsEnabledValue = props.getProperty(KEY_TLS_ENABLED);
		// Only a case-insensitive "true" enables TLS; an absent key or any other value, such as
		// "yes", disables it.
		this.setTlsEnabled(tlsEnabledValue != null ? TRUE.equalsIgnoreCase(tlsEnabledValue) : false);

		this.setUrl(props.getProperty(KEY_URL));
		this.setDnPatterns(getDnPatternsFromProperties(props));
		this.setFilter(props.getProperty(KEY_FILTER));
		this.setUserSearchBase(props.getProperty(KEY_USER_SEARCH_BASE));
		this.setUserSearchFilter(props.getProperty(KEY_USER_SEARCH_FILTER));

		this.setManagerDN(CollabConfigurationHelper.getProperty(KEY_MANAGER_DN, props.getProperty(KEY_MANAGER_DN)));
		this.setManagerPassword(
				CollabConfigurationHelper.getProperty(KEY_MANAGER_PASSWORD, props.getProperty(KEY_MANAGER_PASSWORD)));

		this.setTrustStorePath(props.getProperty(KEY_TRUSTSTORE_PATH));
		final String passphraseAsString = CollabConfigurationHelper.getProperty(KEY_TRUSTSTORE_PASSPHRASE,
				props.getProperty(KEY_TRUSTSTORE_PASSPHRASE));
		// When no passphrase is found, the field stays null and toCharArray is never called.
		if (passphraseAsString != null) {
			this.setTrustStorePassphrase(passphraseAsString.toCharArray());
		}
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		if (url != null && !url.trim().isEmpty()) {
			this.url = url.trim();
		} else {
			throw new IllegalArgumentException("LDAP URL must be specified.");
		}
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}

	public void setTrustStorePath(String trustStorePath) {
		String trimmedPath = null;
		if (trustStorePath != null) {
			trimmedPath = trustStorePath.trim();
		}
		// A null or blank path leaves the field unchanged, so no trust store is set.
		if (trimmedPath != null && !trimmedPath.isEmpty()) {
			File storeFile = new File(trimmedPath);
			// A path that does not exist as given, whether absolute or relative to the working
			// directory, is tried again under the configuration folder and then stored as an
			// absolute path.
			if (!storeFile.exists()) {
				if (configurationFolder != null) {
					storeFile = new File(configurationFolder, trimmedPath);
					if (!storeFile.exists()) {
						throw new IllegalArgumentException("Trust store path must be a valid file.");
					} else {
						this.trustStorePath = storeFile.getAbsolutePath();
					}
				}
			} else {
				this.trustStorePath = trimmedPath;
			}

		}
	}

	public char[] getTrustStorePassphrase() {
		return trustStorePassphrase;
	}

	public void setTrustStorePassphrase(char[] trustStorePassphrase) {
		this.trustStorePassphrase = trustStorePassphrase;
	}

	public Collection<String> getDnPatterns() {
		return dnPatterns;
	}

	public void setDnPatterns(Collection<String> dnPatterns) {
		this.dnPatterns = dnPatterns;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	public String getUserSearchBase() {
		return userSearchBase;
	}

	public String getUserSearchFilterForUser(String userID) {
		String userSearchFilterForUser = null;
		if (userSearchFilter != null) {
			// Every occurrence of the placeholder is replaced; the result is null when no search
			// filter is configured.
			userSearchFilterForUser = userSearchFilter.replace(PATTERN_USER_PART, escapeFilterValue(userID));
		}
		return userSearchFilterForUser;
	}

	public void setUserSearchBase(String userSearchBase) {
		this.userSearchBase = userSearchBase;
	}

	public String getManagerDN() {
		return managerDN;
	}

	public void setManagerDN(String connectionAccountDN) {
		this.managerDN = connectionAccountDN;
	}

	public String getManagerPassword() {
		return managerPassword;
	}

	public void setManagerPassword(String connectionAccountPassword) {
		this.managerPassword = connectionAccountPassword;
	}

	public File getConfigurationFolder() {
		return configurationFolder;
	}

	public void setConfigurationFolder(File configurationFolder) {
		this.configurationFolder = configurationFolder;
	}

	private Collection<String> getDnPatternsFromProperties(Properties properties) {
		final Collection<String> patterns = new ArrayList<String>();
		// Properties iterates its keys in hash order, so the order of several patterns is not tied
		// to the numbers in their keys.
		for (Object keyAsObject : properties.keySet()) {
			if (keyAsObject instanceof String) {
				String key = (String) keyAsObject;
				// A key such as "ldap.dn.patterns" is not picked up, because the prefix must be
				// followed by a dot.
				if (key.equals(KEY_DN_PATTERN) || key.startsWith(KEY_DN_PATTERN + ".")) {
					final String pattern = properties.getProperty(key);
					if (!isDnPatternValid(pattern)) {
						throw new IllegalArgumentException("DN Pattern must include '{user}'.");
					} else {
						// The pattern is stored trimmed; the check above ran on the untrimmed
						// value, which only has to contain the placeholder.
						patterns.add(pattern.trim());
					}
				}
			}
		}
		return patterns;
	}

	private boolean isDnPatternValid(String pattern) {
		boolean isValid = false;
		if (pattern != null && pattern.contains(PATTERN_USER_PART)) {
			isValid = true;
		}
		return isValid;
	}

	public Collection<String> getDistinguishedNamesForUser(String userID) {
		final Collection<String> distinguishedNames = new ArrayList<String>();
		for (String dnPattern : dnPatterns) {
			// The check is repeated because setDnPatterns accepts any collection; here, patterns
			// without the placeholder are skipped rather than rejected.
			if (isDnPatternValid(dnPattern)) {
				distinguishedNames.add(dnPattern.replace(PATTERN_USER_PART, escapeDnValue(userID)));
			}
		}
		return distinguishedNames;
	}

	/**
	 * Escapes the special characters of an LDAP search filter value (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		// For example, "a*(b)" becomes "a\2a\28b\29", so the user ID cannot add wildcards or close
		// the filter's parentheses.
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
	 * Escapes the special characters of a distinguished name attribute value (RFC 4514).
	 */
	private static String escapeDnValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A leading '#' or space and a trailing space are escaped only at those positions; for
			// example, " a,b " becomes "\ a\,b\ ".
			boolean special = c == ',' || c == '+' || c == '"' || c == '\\' || c == '<' || c == '>' || c == ';'
					|| (i == 0 && (c == '#' || c == ' ')) || (i == value.length() - 1 && c == ' ');
			if (special) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	@Override
	public IAuthenticator instanciateAuthenticator() {
		// Each call creates a new authenticator around this same configuration object.
		return new LDAPAuthenticator(this);
	}
}
