/*
 * Logs in by posting the configured login parameters as a UTF-8 URL-encoded form to a login URI,
 * then reads a token from the JSON response. That token, plus option values for any other
 * configured headers, is attached as headers to every later non-login request. authenticate fills
 * the token; needsAuthentication reports true until it does and again after clear; reauthenticate
 * simply repeats the login. Whether the method is preemptive or uses a password is worked out
 * lazily from whether the login parameter names include "User" or "Password", and the answer is
 * cached.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.NameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicNameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.entity.UrlEncodedFormEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FormLoginAuth implements AuthMethod {

	private final String name;
	private final String loginUri;
	private final String[] loginParamNames;
	private final String tokenField;
	/**
	 * Each listed header either receives the token or an option value resolved under the same
	 * name; see applyAuth.
	 */
	private final String[] tokenHeaderNames; // header names to resolve and use with token
	private final boolean formEncoded;
	private final String[] headerNames;
	/**
	 * Null before the first successful authenticate and after clear; needsAuthentication depends
	 * only on this field.
	 */
	private String token;
	/**
	 * Boxed so that null can mean "not computed yet"; isPreemptive and usesPassword each fill
	 * their flag on first call and reuse it afterwards.
	 */
	private Boolean userRequired = null;
	private Boolean passwordRequired = null;

	public FormLoginAuth(final String name, final String loginUri, final String[] loginParamNames,
			final String tokenField, final String[] tokenHeaderNames, final boolean formEncoded,
			final String[] headerNames) {
		this.name = name;
		this.loginUri = loginUri;
		this.loginParamNames = loginParamNames;
		this.tokenHeaderNames = tokenHeaderNames;
		this.formEncoded = formEncoded;
		this.tokenField = tokenField;
		this.headerNames = headerNames;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public String[] getLoginParamNames() {
		return this.loginParamNames;
	}

	@Override
	public AuthType getType() {
		return AuthType.Basic;
	}

	@Override
	public String[] getParameterNames() {
		return this.headerNames;
	}

	@Override
	public boolean isPreemptive() {
		if (this.userRequired == null) {
			// True only when a login parameter is named "User", so a form that posts no user name
			// is not treated as preemptive.
			this.userRequired = AuthHelper.containsName(this.getLoginParamNames(), "User");// $NON-NLS-1$
		}
		return this.userRequired;
	}

	@Override
	public boolean usesPassword() {
		if (this.passwordRequired == null) {
			this.passwordRequired = AuthHelper.containsName(this.getLoginParamNames(), "Password");// $NON-NLS-1$
		}
		return this.passwordRequired;
	}

	@Override
	public void authenticate(final AuthContext context) {
		// The login URI is resolved against the session options before the POST is built, so the
		// configured value need not be absolute.
		HttpPost post = new HttpPost(AuthHelper.resolveUrl(context.getSessionOptions(), this.loginUri).url);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		for (String name : this.loginParamNames) {
			// Each form field's value is resolved as an option with the same name as the field;
			// the cast means the context must be a RequestContext.
			String value = ((RequestContext) context).resolveOption(name);
			postParams.add(new BasicNameValuePair(name, value));
		}
		// The login request is executed as OperationType.LOGIN, which makes applyAuth skip it, so
		// the old or missing token is never attached to the login POST itself.
		post.setEntity(new UrlEncodedFormEntity(postParams, TextUtils.UTF8));
		// read the token field from the login response
		this.token = TextUtils.getText(TextUtils.getNode(
				((RequestContext) context).execute(post, OperationType.LOGIN, null, "Post:login").getJson(),
				this.tokenField), null);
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

		// Login requests are left untouched; every other operation gets headers only once a token
		// exists.
		if (operation != OperationType.LOGIN) {
			if (this.token != null) {
				
				// Only the form-encoded setup is supported; with formEncoded false, any non-login
				// request made after a token is obtained throws.
				if (!this.formEncoded) {
					throw new UnsupportedOperationException(
							"NOT IMPLEMENTED - we need to read the entity and turn it back into a key=value map");//$NON-NLS-1$
				}
				
				for (String header : this.tokenHeaderNames) {
					String value;
					// A header is matched to the token by suffix: with tokenField "sessionToken",
					// the header "Token" receives the token, while a header "Tenant" receives the
					// option resolved under "Tenant".
					if (tokenField.endsWith(header)) {
						value = this.token;
						httpOperation.setHeader(header, value);
					} else {
						value = ((RequestContext) context).resolveOption(header);
						httpOperation.setHeader(header, value);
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
