/*
 * Holds the host, port, locale and SSL flags for one server connection, and builds from them a
 * connection string that each constructor computes once. The string depends only on host, port and
 * the SSL flags.
 */
package com.ibm.ecmts.client.infra;

/**
 * Connection Parameters.
 */
public class ConnectionParameters {
	private static final String className = InyoClient.class.getName();
	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012. "
			+ "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private String host = null;
	private int port;
	private String locale = null;
	private boolean secured = false;
	private boolean SSLAuthentication = false;
	private boolean SSLHostValidation = false;
	/**
	 * Set only in the constructors; setLocale does not change it.
	 */
	private String connectionString = null;

	/*
	 * Simple Non-Secured Connection String
	 */
	public ConnectionParameters(String hostname, int port, String locale) {
		host = hostname;
		this.port = port;
		this.locale = locale;
		connectionString = calculateConnectionString();
	}

	/*
	 * Calculate Connection String
	 */
	public String calculateConnectionString() {
		String connectionStr;
		// The host is lower-cased, so "Srv" and "srv" give the same string, e.g. "srv:8080".
		connectionStr = host.toLowerCase() + ":" + port;
		// The suffixes nest: "hostval" is added only when "srvauth" is, e.g.
		// "srv:8080securedsrvauthhostval".
		if (secured) {
			connectionStr = connectionStr + "secured";
			if (SSLAuthentication) {
				connectionStr = connectionStr + "srvauth";
				if (SSLHostValidation)
					connectionStr = connectionStr + "hostval";
			}
		}
		return connectionStr;
	}

	public String getConnectionString() {
		return connectionString;
	}

	/*
	 * Simple Secured Connection String
	 */
	public ConnectionParameters(String hostname, int port, String locale,
			boolean SSLAuthenticate, boolean SSLHostValidation) {

		host = hostname;
		this.port = port;
		this.locale = locale;
		// This constructor always marks the connection as secured, so its string contains at least
		// "secured".
		secured = true;
		SSLAuthentication = SSLAuthenticate;
		this.SSLHostValidation = SSLHostValidation;
		connectionString = calculateConnectionString();
	}

	public String getHost() {
		return host;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public int getPort() {
		return port;
	}

	public boolean isSecured() {
		return secured;
	}

	public boolean isSSLAuthentication() {
		return SSLAuthentication;
	}

	public boolean isSSLHostValidation() {
		return SSLHostValidation;
	}
}
