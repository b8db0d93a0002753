/*
 * Holds one OAuth client's settings read from a JSON node: name, client id and secret, and
 * optional authorization URI, token URI and scope. The registry builds one per configured entry
 * and keys it by getName.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;

public class OAuthClientConfig {

	//keyed by client name
	private final String name;
	/**
	 * Kept as char arrays; the getters return these same arrays, so callers share them with this
	 * object.
	 */
	private final char[] clientId;
	private final char[] clientSecret;
	private final String authUri;
	private final String tokenUri;
	private final String scope;

	OAuthClientConfig(JsonNode oauth) {
		// get returns null for a missing key, so absent name, client_id or client_secret makes
		// construction fail; the asText default applies only when the value is JSON null.
		this.name = oauth.get("name").asText("default"); // required
		this.clientId = oauth.get("client_id").asText("").toCharArray(); // required
		this.clientSecret = oauth.get("client_secret").asText("").toCharArray(); // required
		// Optional keys are checked with has first, so an absent key becomes "" rather than
		// causing a failure.
		this.authUri = oauth.has("authuri") ? oauth.get("authuri").asText("") : ""; //$NON-NLS-1$ //$NON-NLS-2$
		this.tokenUri = oauth.has("tokenuri") ? oauth.get("tokenuri").asText("") : ""; //$NON-NLS-1$ //$NON-NLS-2$
		this.scope = oauth.has("scope") ? oauth.get("scope").asText("") : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getName() {
		return this.name;
	}

	public char[] getClientId() {
		return this.clientId;
	}

	public char[] getClientSecret() {
		return this.clientSecret;
	}

	public String getAuthUri() {
		return this.authUri;
	}

	public String getTokenUri() {
		return this.tokenUri;
	}

	public String getScope() {
		return this.scope;
	}
}
