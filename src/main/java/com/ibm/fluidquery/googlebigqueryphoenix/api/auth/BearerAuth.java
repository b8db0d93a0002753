/*
 * Acts as an OAuth2-typed auth method that does no work of its own. Authentication,
 * reauthentication, clearing, applying and response handling are all empty, it exposes no
 * parameters, and it never asks to be authenticated. It only supplies the "Authorization" header
 * name and the "Bearer " prefix, so whatever code attaches the token must join them, e.g.
 * "Authorization: Bearer abc123".
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;

/**
 * Auth for Bearer token
 */
public class BearerAuth implements AuthMethod {

	private final String name;

	public BearerAuth(final String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public AuthType getType() {
		return AuthType.OAuth2;
	}

	@Override
	public String[] getParameterNames() {
		return EMPTY_NAMES;
	}

	@Override
	public boolean isPreemptive() {
		return false;
	}

	@Override
	public boolean usesPassword() {
		return false;
	}

	@Override
	public void authenticate(final AuthContext context) {
		//Nothing to do here
	}

	@Override
	public void reauthenticate(final AuthContext context) {
		//Nothing to do
	}

	@Override
	public void clear(final AuthContext context) {
		//Nothing to do
	}

	/**
	 * Always false because this class holds no token state that could go missing or expire.
	 */
	@Override
	public boolean needsAuthentication() {
		return false;
	}

	@Override
	public void applyAuth(final AuthContext context, final HttpRequestBase httpOperation,
			final OperationType operation) {
		// nothing to do here
	}

	@Override
	public void handleResponse(final HttpResponse response, final OperationType operation) {
		//Nothing to do here
	}

	/**
	 * The trailing space lets a caller concatenate the token directly: "Bearer " + "abc123" gives
	 * "Bearer abc123".
	 */
	public String getBearerPrefix() {
		return "Bearer ";
	}

	public String getAuthorizationHeader() {
		return "Authorization";
	}
}
