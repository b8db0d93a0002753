/*
 * Gets an OAuth2 access token for a service account through the JWT bearer grant. The email and
 * key come from session options. It builds a header and claim set, signs them with a private key
 * loaded from raw key content, a .p12 key store or a .json key file, and posts the signed
 * assertion to the token URL. The access_token from the response is stored and the auth is marked
 * authenticated. Scope comes from the Scope option and falls back to the parent default.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicNameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.entity.UrlEncodedFormEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.KeyValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.OAuth2Auth;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The Class GoogleBigQueryServiceAccount.
 */
public class GoogleBigQueryServiceAccount extends OAuth2Auth
{
	/** Password of the PKCS12 key store holding the private key. */
	public static final String P12_PASSWORD = "notasecret";

	/** Text shown instead of the service account key content. */
	public static final String KEY_CONTENT_MASK = "service account key content omitted for security";


	/**
	 * Instantiates a new google big query service account auth.
	 *
	 * @param authId the auth id
	 * @param tokenUrl the token url
	 * @param keyValues the key values
	 * @param otherParams the other params
	 */
	public GoogleBigQueryServiceAccount(String name, String authId, String tokenUrl, boolean userSupplied,
			boolean privateKey, String scheme, String host, String port, String path, String algorithms, String loginlang,
			String[] scope, KeyValue[] keyValues, String[] otherParams)
	{
		// Every argument is passed to OAuth2Auth unchanged.
		super(name, authId, tokenUrl, userSupplied, privateKey, scheme, host, port, path, algorithms, loginlang,
				scope, keyValues, otherParams);
	}


	/**
	 * Both authenticate and reauthenticate run a full new token exchange, and no earlier token is
	 * reused.
	 */
	@Override
	public void authenticate(AuthContext authContext)
	{
		generateAccessToken(authContext);
	}

	@Override
	public void reauthenticate(AuthContext authContext)
	{
		generateAccessToken(authContext);
	}

	/**
	 * Gererate the OAuth2 access token with service auth
	 * @param authContext
	 */
	private void generateAccessToken(AuthContext authContext){
		// The auth context must also be a RequestContext, because its row tracer is used for
		// logging and it runs the login request.
		RequestContext requestContext = (RequestContext) authContext;
		AsyncLogBuilder logger = requestContext.getRowTracer();
		ConnectionProperties2 sessionOpt = authContext.getSessionOptions();
		String googleServiceAccountPrivateKey = sessionOpt.getString("ServiceAccountPrivateKey");
		String serviceAccountEmail = sessionOpt.getString("ServiceAccountEmail");

		// Key contents may be given directly as a string instead of a key file
		String pemContents = sessionOpt.getString("ServiceAccountKeyContent");
		// Non-empty key content takes precedence, and in that case the key file path is ignored.
		boolean useRaw = (pemContents != null && !pemContents.isEmpty());

		// The email is always required, but the key path is required only when no key content is
		// given. If either is missing, error 10614 is raised.
		if (TextUtils.isEmpty(serviceAccountEmail) ||
				(!useRaw && TextUtils.isEmpty(googleServiceAccountPrivateKey))) {
			throw PhoenixError.createErrorByCode(10614);
		} 

		// The key content is replaced by KEY_CONTENT_MASK before logging, while a key file path is
		// logged as given.
		if (logger.isErrorEnabled())
		{
			logger.newEntry();
			logger.withPair("Service Account email", serviceAccountEmail);

			if(useRaw){
				logger.withPair("Service Account Key Content", KEY_CONTENT_MASK);
			} 
			else{
				logger.withPair("Service Account Private Key", googleServiceAccountPrivateKey);
			}

			logger.log(Level.FINE, "GoogleBigQueryServiceAccountAuth.authenticate");
		}

		//Header for JWT
		Map<String, Object> jwtHeaderMap = new HashMap<String, Object>();
		jwtHeaderMap.put("alg", "RS256");
		jwtHeaderMap.put("typ", "JWT");

		// iat and exp are in whole seconds, and exp is one hour later. For example, 1700000000000
		// ms gives iat 1700000000 and exp 1700003600.
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

		//Set for JSON payload
		Map<String, Object> jwtSetMap = new HashMap<String, Object>();
		jwtSetMap.put("iss", serviceAccountEmail);
		jwtSetMap.put("scope", getScope(authContext));
		jwtSetMap.put("aud","https://www.googleapis.com/oauth2/v4/token");
		jwtSetMap.put("iat", currentTimeMillis/1000);
		jwtSetMap.put("exp", (currentTimeMillis+ (60 * 60 * 1000))/1000);

		byte[] jwtHeaderBytes = null;
		byte[] jwtSetPayloadBytes = null;
		String encodedJwt = null;

		try
		{

			jwtHeaderBytes = GoogleBigQueryJsonWebToken.convertMapToBytes(jwtHeaderMap);
			jwtSetPayloadBytes = GoogleBigQueryJsonWebToken.convertMapToBytes(jwtSetMap);


			// The signing input is base64url header, a dot, then base64url payload (no padding, as
			// a JWT needs); the signature is appended after a second dot.
			Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
			encodedJwt = base64Url.encodeToString(jwtHeaderBytes) + "." + base64Url.encodeToString(jwtSetPayloadBytes);
			byte[] signature;

			// The key source is chosen in order: content string, then a path ending in .p12, then
			// a path ending in .json.
			PrivateKey pvtKey = null;
			if (useRaw) {
				pvtKey = GoogleBigQueryJsonWebToken.generatePrivateKeyFromKeyString(pemContents);
			} else if (googleServiceAccountPrivateKey.endsWith(".p12")){
				// The .p12 store is opened as PKCS12 with P12_PASSWORD, and the key is read under
				// the alias privatekey. The try-with-resources closes the file even when loading
				// fails.
				try (FileInputStream fis = new FileInputStream(googleServiceAccountPrivateKey)) {
					KeyStore ks = KeyStore.getInstance("PKCS12");
					ks.load(fis, P12_PASSWORD.toCharArray());

					pvtKey = (PrivateKey) ks.getKey("privatekey", P12_PASSWORD.toCharArray());
				}
			}
			else if(googleServiceAccountPrivateKey.endsWith(".json")){
				GoogleBigQueryJsonWebToken p = new GoogleBigQueryJsonWebToken(googleServiceAccountPrivateKey);
				pvtKey = p.generatePrivateKeyFromJson();
			}

			// The signature covers the header.payload text built above, and its encoding is
			// appended to form the three-part token.
			signature = GoogleBigQueryJsonWebToken.getSignatureBytes(encodedJwt, pvtKey);

			String encodedSignature = base64Url.encodeToString(signature);
			encodedJwt = encodedJwt + '.' + encodedSignature;

			HttpPost loginRequest = new HttpPost(getTokenUrl());
			loginRequest.setHeader("User-Agent", "Example GoogleBigQuery Driver (gzip)");

			List<BasicNameValuePair> loginParameters = new ArrayList<>();
			// The form carries the grant type and the signed JWT as the assertion, URL-encoded as
			// UTF-8.
			loginParameters.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer"));
			loginParameters.add(new BasicNameValuePair("assertion",encodedJwt));
			if (logger.isErrorEnabled())
			{
				logger.newEntry();
				// The signed assertion is a credential, so it is not written to the log
				logger.withPair("Service account authentication Assertion", "<omitted>");
				logger.log(Level.FINE, "GoogleBigQueryServiceAccountAuth.authenticate");
			}
			loginRequest.setEntity(new UrlEncodedFormEntity(loginParameters, "UTF-8"));

			// The token is read from the access_token field of the JSON response and kept as a
			// char array.
			accessToken = ((RequestContext)authContext).execute(loginRequest, OperationType.LOGIN,
					null, ResultFormat.JSON, "Service Account Authentication").getJsonNode()
					.path("access_token").asText().toCharArray();

			if (logger.isErrorEnabled())
			{
				logger.newEntry();
				logger.withText("Access token generated");
				logger.log(Level.FINE, "GoogleBigQueryServiceAccountAuth.authenticate");
			}
			// This line is reached only after the exchange succeeds. Any exception skips it, so
			// the auth is not marked authenticated.
			setAuthenticated(true);
		}
		catch (NoSuchAlgorithmException |
				CertificateException | KeyStoreException |
				UnrecoverableKeyException | IOException e)
		{
			// Key and IO failures are mapped to error codes. With key content, error 10609 carries
			// the mask instead of the content, and with a file, error 10607 carries the path.
			// Exceptions outside these types propagate unchanged.
			if (useRaw) {
				throw PhoenixError.createErrorByCodeWithArgs(
					10609, 
					KEY_CONTENT_MASK, 
					e.getMessage());
			}
			throw PhoenixError.createErrorByCodeWithArgs(10607,googleServiceAccountPrivateKey,e.getMessage());
		}

	}

	/**
	 * A non-empty Scope session option overrides the scope supplied by OAuth2Auth.
	 */
	@Override
	public String getScope(AuthContext authContext){
		String scope = authContext.getSessionOptions().getString("Scope");
		if (!TextUtils.isEmpty(scope))
			return scope;
		return super.getScope(authContext);
	}

}
