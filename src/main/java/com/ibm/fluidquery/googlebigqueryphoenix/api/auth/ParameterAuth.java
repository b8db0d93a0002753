/*
 * Authenticates by adding a token to the request URL as a query parameter. authenticate looks the
 * token up from the context's credentials by the configured field names, then runs a health check
 * keyed by the session key. needsAuthentication is true until that has happened, and again after
 * clear. applyAuth picks the parameter name from the constructor, else the connection metadata's
 * "AuthParam" option, else the session option "AuthParam". It then sets that parameter on the URI
 * of every non-login, non-file request once a token is present.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;

import java.net.URI;
import java.net.URISyntaxException;

public class ParameterAuth implements AuthMethod {

	private final String name;
	private final String paramName;
	private final String[] fieldNames;
	private final String[] headerNames;
	private final String sessionKey;
	/**
	 * Null means not authenticated; needsAuthentication checks only this field.
	 */
	private String token = null;

	@Deprecated
	public ParameterAuth(final String name, final String paramName, final String[] fieldNames,
			final String[] headerNames) {
		// Delegates with a null session key for the health check.
		this(name, paramName, fieldNames, headerNames, null);
	}

	public ParameterAuth(final String name, final String paramName, final String[] fieldNames,
			final String[] headerNames, final String sessionKey) {
		this.name = name;
		this.paramName = paramName;
		this.fieldNames = fieldNames;
		this.headerNames = headerNames;
		this.sessionKey = sessionKey;
	}

	@Override
	public AuthType getType() {
		return AuthType.Parameter;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String[] getParameterNames() {
		return this.headerNames;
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
		this.token = context.lookupCredential(this.fieldNames);
		BasicAuthMethod.performHealthCheck(context, this.sessionKey);
	}

	@Override
	public void reauthenticate(final AuthContext context) {
		authenticate(context);
	}

	@Override
	public void clear(final AuthContext context) {
		this.token = null;
	}

	@Override
	public boolean needsAuthentication() {
		return this.token == null;
	}

	@Override
	public void applyAuth(final AuthContext context, final HttpRequestBase httpOperation,
			final OperationType operation) {

		String param = this.paramName;
		// The name is resolved on every call in a fixed order. For example, with no constructor
		// name and connection metadata whose "AuthParam" is "key", the parameter is "key" and the
		// session options are not consulted.
		if (param == null) {
			DatabaseMetadata metadata = context.getDatabaseMetadata();
			// When metadata exists, its connection must be an XmlConnectionMetadata for this cast
			// to succeed.
			XmlConnectionMetadata xmeta = (metadata == null) ? null : (XmlConnectionMetadata) metadata.getConnection();
			param = (xmeta == null) ? null : (String) xmeta.getOption("AuthParam"); // $NON-NLS-1$
		}
		if (param == null) {
			param = context.getSessionOptions().getString("AuthParam"); // $NON-NLS-1$
		}

		// set on the URL
		if (operation != OperationType.LOGIN) {
			// Requests for local "file" URIs never get the token, and neither does any request
			// made before authentication.
			if (this.token != null && !httpOperation.getURI().getScheme().equals("file")) { // URI local files
				// A null or empty parameter name means the token is silently not sent, even though
				// one exists.
				if (!TextUtils.isEmpty(param)) {
					UriBuilder builder = new UriBuilder(httpOperation.getURI());
					try {
						builder.setParameter(param, this.token);
						// The request's URI is replaced with the rebuilt one that carries the
						// token parameter.
						httpOperation.setURI(new URI(builder.toString()));
					} catch (URISyntaxException ex) {
						// A rebuilt URI that fails to parse is rethrown as the driver's URI syntax
						// error.
						throw PhoenixError.uriSyntaxError(ex);
					}
				}
			}
		}

	}

	@Override
	public void handleResponse(final HttpResponse httpResponse, final OperationType operation) {
		// nothing to do
	}
}
