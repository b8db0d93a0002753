/*
 * Obtains an OAuth2 access token through one of several grant flows and attaches it to outgoing
 * HTTP requests. authenticate tries the flows in a fixed order: password, refresh token,
 * authorization code, then client credentials. Each flow builds a request, runs it through the
 * context cast to RequestContext, and passes the JSON reply to applyTokens, which fills a
 * Credentials2. In that object password holds the access token and securityToken holds the refresh
 * token. The access token, refresh token and authenticated flag are shared by authenticate,
 * reauthenticate, clear and applyAuth, and applyAuth authenticates lazily on first use. Each
 * endpoint URI comes from the constructor value first, then the session property of the same name,
 * then the connection metadata option.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.NameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicNameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.entity.UrlEncodedFormEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.utils.URIBuilder;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.utils.URLEncodedUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.IdFormatter;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuth2Auth implements UriAuthenticator {
    private final String name;
    private final String tokenPrefix;
    private final String headerName;
    private final String authUri;
    private final String tokenUri;
    private final String redirectUri;
    private final String logoffUri;
    private final String scope;
    /**
     * Extra parameters added to authorization URLs and token forms. A KeyValue with a null flag
     * applies everywhere; otherwise its flag must equal the query argument given to appendParams
     * or appendFormParams.
     */
    private final KeyValue[] extraParams;
    /**
     * When true, authenticate tries the password grant first if a User is set, and the *state
     * digest in resolveValue also takes in User and Password.
     */
    private final boolean allowPasswordLogin;
    private final boolean usesPassword;
    private final String accessTokenParam;
    private final String refreshTokenParam;
    private final String[] parameterNames;
    /**
     * JSON body of the latest token reply, overwritten by every applyTokens call and exposed
     * through getTokenResponse.
     */
    private JsonNode tokenResponse;
    /**
     * Computed on first use by resolveValue and then reused for every later *ip or *state
     * expression; clear does not reset them.
     */
    private String cachedIp = null;
    private String cachedState = null;
    /**
     * Set only at the end of a successful authenticate or through setAuthenticated, and reset by
     * clear; it drives needsAuthentication and the lazy authenticate in applyAuth.
     */
    private boolean authenticated = false;
    protected char[] accessToken;
    protected char[] refreshToken;

    public OAuth2Auth(String name, String tokenPrefix, String headerName,
            boolean allowPasswordLogin, boolean usesPassword, String authUri,
            String tokenUri, String redirectUri, String logoffUri,
            String accessTokenParam, String refreshTokenParam, String[] scopes,
            KeyValue[] extraParams, String[] parameterNames) {
        this.name = name;
        this.tokenPrefix = tokenPrefix;
        this.headerName = headerName;
        this.authUri = authUri;
        this.tokenUri = tokenUri;
        this.redirectUri = redirectUri;
        this.logoffUri = logoffUri;
        this.extraParams = extraParams;
        // Scopes are joined with a space, so {"read", "write"} becomes "read write"; a null array
        // leaves scope null, and getScope then falls back to session and connection options.
        this.scope = scopes == null ? null : TextUtils.joinNonNull(scopes, ' ');
        this.allowPasswordLogin = allowPasswordLogin;
        this.usesPassword = usesPassword;
        this.accessTokenParam = accessTokenParam;
        this.refreshTokenParam = refreshTokenParam;
        this.parameterNames = parameterNames;
    }

    @Override
    public String getName() {
        return name;
    }

    public JsonNode getTokenResponse() {
        return tokenResponse;
    }

    @Override
    public AuthType getType() {
        return AuthType.OAuth2;
    }

    @Override
    public String[] getParameterNames() {
        return parameterNames;
    }

    @Override
    public boolean isPreemptive() {
        return false;
    }

    @Override
    public boolean usesPassword() {
        return usesPassword;
    }

    @Override
    public void authenticate(AuthContext ctxt) {
    	  // Tokens come from session secrets; an empty array is turned into null so that the
    	  // fallback flows below still run.
    	  ConnectionProperties2 props = ctxt.getSessionOptions();
	        this.accessToken = props.getSecret("AccessToken");
	        this.refreshToken = props.getSecret("RefreshToken");
	        if (accessToken != null && accessToken.length == 0)
	            accessToken = null;
	        if (refreshToken != null && refreshToken.length == 0)
	            refreshToken = null;
	        char[] oauthCode = props.getSecret("OAuthCode");
	        String userName = props.getString("User");

	        // prefer access token & password over refresh token
	        if (accessToken == null && allowPasswordLogin && !TextUtils.isEmpty(userName)) {
	            Credentials2 creds = loginWithPassword(ctxt);
	            if (creds.password == null)
	                throw PhoenixError.createErrorByCodeWithArgs(9971, new Object[]{describeResponse(creds.lastResponse)});
	            this.accessToken = creds.password;
	            if (creds.securityToken != null)
	                this.refreshToken = creds.securityToken;
	        }

	        if (accessToken == null && refreshToken != null) {
	            Credentials2 creds = refreshCredentials(ctxt, refreshToken);
	            if (creds.password == null)
	                throw PhoenixError.createErrorByCodeWithArgs(9971, new Object[]{describeResponse(creds.lastResponse)});
	            this.accessToken = creds.password;
	            if (creds.securityToken != null)
	                this.refreshToken = creds.securityToken;
	        }

	        if (accessToken == null && oauthCode != null) {
	            Credentials2 creds = new Credentials2();
	            // The authorization code travels in the domain field, which exchangeCode passes to
	            // buildAuthCodeRequest as the code value.
	            creds.domain = new String(oauthCode);
	            exchangeCode(ctxt, creds, getRedirectUri(ctxt));
	            if (creds.password == null)
	                throw PhoenixError.createErrorByCodeWithArgs(9971, new Object[]{describeResponse(creds.lastResponse)});
	            this.accessToken = creds.password;
	            if (creds.securityToken != null)
	                this.refreshToken = creds.securityToken;
	        }

	        // perform client credentials exchange/client-only authentication
	        if (accessToken == null && getTokenUri(ctxt) != null && getAuthUri(ctxt) == null) {
	            // Unlike the steps above, a missing token here is not an error by itself; it falls
	            // through to the missing AccessToken check below.
	            Credentials2 creds = loginWithClientCredentials(ctxt);
	            if (creds != null && creds.password != null)
	                this.accessToken = creds.password;
	        }

	        // Reached when no flow applied, for example with no User, no refresh token, no
	        // OAuthCode and no client-credential token URI.
	        if (accessToken == null)
	            throw PhoenixError.missingPropertyError("AccessToken");
	        authenticated = true;
    }

    /**
     * Builds error text from the reply's own string form followed by its JSON body; it expects a
     * non-null reply.
     */
    private Object describeResponse(ApiResponse apiResponse) {
        return apiResponse.toString() + ": " + apiResponse.getJson().toString();
	}

	@Override
	public void reauthenticate(AuthContext ctxt) {
        // Before the first success, reauthenticate performs a full authenticate.
        if (!authenticated) {
            authenticate(ctxt);
            return;
        }

        // creds stays null when a token URI resolves together with an authorization URI, and when
        // neither a token URI nor an access token exists; both cases reach error 9933 below with a
        // null detail.
        Credentials2 creds = null;
        if (refreshToken != null)
            creds = refreshCredentials(ctxt, refreshToken);
        else if (getTokenUri(ctxt) != null) {
            if (getAuthUri(ctxt) == null)
                creds = loginWithClientCredentials(ctxt);

            // else - authorization code is one-time-use only
        } else if (accessToken != null)
            // the access token was given and cannot be refreshed
            return;

        // The old access token is dropped before the check, so a failed renewal leaves no access
        // token while authenticated stays true, and applyAuth then sends no token header.
        this.accessToken = null;
        if (creds == null || creds.password == null)
            throw PhoenixError.createErrorByCodeWithArgs(9933, new Object[]{creds == null || creds.lastResponse == null ? null : describeResponse(creds.lastResponse)});
        this.accessToken = creds.password;
        if (creds.securityToken != null)
            this.refreshToken = creds.securityToken;
    }

    @Override
    public boolean needsAuthentication() {
        return !authenticated;
    }

    @Override
    public URI resolveUri(AuthContext ctxt, String redirectUri) {
        // ClientID is required, so getSecretOrDefault throws a missing property error when it is
        // absent or empty. A non-null redirectUri argument overrides the configured one.
        String clientId = getSecretOrDefault(ctxt, "ClientID", null);
        if (redirectUri == null)
            redirectUri = getRedirectUri(ctxt);

        try {
            // Needs an authorization URI that resolves for this context.
            URIBuilder builder = new URIBuilder(getAuthUri(ctxt).url);
            builder.setParameter("client_id", clientId);
            builder.setParameter("redirect_uri", redirectUri);
            builder.setParameter("response_type", "code");
            builder.setParameter("access_type", "offline");
            builder.setParameter("approval_prompt", "force");
            // The state is a fresh random UUID in plain hex on each call, and this class does not
            // store it.
            builder.setParameter("state", IdFormatter.toPlainHex(UUID.randomUUID()));
            // Extra parameters whose flag is null or true go into the query; setParameter replaces
            // any parameter of the same name, so they can override the ones set above.
            appendParams(builder, ctxt, true);
            // Scope is set last, so it replaces any extra parameter that is also named scope.
            String scope = getScope(ctxt);
            if (scope != null)
                builder.setParameter("scope", scope);
            return builder.build();
        } catch (URISyntaxException e) {
            throw PhoenixError.uriSyntaxError(e);
        }
    }

    /**
     * Reads an option from the connection metadata and returns null when there is no database
     * metadata or no connection; the cast expects an XmlConnectionMetadata.
     */
    private static Object connectionOption(AuthContext ctxt, String key) {
        DatabaseMetadata metadata = ctxt.getDatabaseMetadata();
        XmlConnectionMetadata conn = metadata == null ? null : (XmlConnectionMetadata) metadata.getConnection();
        return conn == null ? null : conn.getOption(key);
    }

    @Override
    public boolean loadConfig(URI authorizationUrl, Reader responseText, Credentials2 creds) {
        String responseEntity;
        try {
            responseEntity = TextUtils.readString(responseText, 0);
        } catch (IOException e) {
            throw PhoenixError.ioErrorForHost(e, e.getMessage());
        }

        boolean code = false;
        // Query parameters of the authorization URL come before those of the reply body, and the
        // loop stops at the first error or code pair. For example, "?code=abc" in the URL wins
        // over "error=x" in the body.
        List<NameValuePair> list = new LinkedList<NameValuePair>();
        list.addAll(URLEncodedUtils.parse(authorizationUrl, TextUtils.UTF8));
        list.addAll(URLEncodedUtils.parse(responseEntity, TextUtils.UTF8, '&'));

        Iterator<NameValuePair> it = list.iterator();
        while (it.hasNext() && !code) {

            NameValuePair next = it.next();

            // An error value goes into userName and a code into domain; callers read the outcome
            // from these two fields.
            if (next.getName().equals("error")) {
                creds.userName = next.getValue();
                code = true;
            } else if (next.getName().equals("code")) {
                creds.domain = next.getValue();
                code = true;
            }

        }

        // When neither pair is found, userName becomes "<NO RESPONSE>". The return value is true
        // only when an error or code pair was seen.
        if (creds.domain == null && creds.userName == null)
            creds.userName = "<NO RESPONSE>";

        return code;
    }

    public HttpPost buildAuthCodeRequest(AuthContext ctxt, final String domain, String redirectUri) {
        String clientId = getSecretOrDefault(ctxt, "ClientID", null);
        String clientSecret = getSecretOrDefault(ctxt, "ClientSecret", null);
        // With no redirect URI, the OAuth out-of-band redirect URN is sent.
        if (redirectUri == null)
            redirectUri = "urn:ietf:wg:oauth:2.0:oob";

        final HttpPost request = new HttpPost(getTokenUri(ctxt).url);

        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        // This builder defaults to URL mode, which sends client_id and client_secret as form
        // fields only. BASIC sends only an Authorization header, and any other value sends both.
        String credentialsMode = ctxt.getSessionOptions().getString("ClientCredentialsMode");
        if (credentialsMode == null)
            credentialsMode = "URL";

        // The anonymous sink lets the enum write either into this request's headers or into the
        // form list being built.
        ClientAuthMethod.fromName(credentialsMode).apply(new HeaderSink() {
            @Override
            public void setHeader(String name, String value) {
                request.setHeader(name, value);
            }

            @Override
            public void addParam(String name, String value) {
                list.add(new BasicNameValuePair(name, value));
            }
        }, clientId, clientSecret);

        // The form order is client fields (if any), then code, redirect_uri and grant_type, then
        // extra parameters whose flag is null or false.
        list.add(new BasicNameValuePair("code", domain));
        list.add(new BasicNameValuePair("redirect_uri", redirectUri));
        list.add(new BasicNameValuePair("grant_type", "authorization_code"));
        appendFormParams(list, ctxt, false);

        request.setEntity(new UrlEncodedFormEntity(list, TextUtils.UTF8));
        return request;
    }

    public Credentials2 exchangeCode(AuthContext ctxt, Credentials2 creds, String redirectUri) {
        HttpPost request = buildAuthCodeRequest(ctxt, creds.domain, redirectUri);
        // The tokens parsed from the JSON reply are stored into the same creds object that was
        // passed in, and that object is returned.
        creds.lastResponse = ((RequestContext) ctxt).execute(request, OperationType.LOGIN, null, ResultFormat.JSON, "OAuth2:login:code");
        applyTokens(creds);
        return creds;
    }

    public HttpPost buildRefreshRequest(AuthContext ctxt, char[] refreshToken) {
        String clientId = getSecretOrDefault(ctxt, "ClientID", null);
        // ClientSecret defaults to empty here, so only ClientID is mandatory. An empty secret
        // skips the client_secret form field but still appears in the Basic header as "id:".
        String clientSecret = getSecretOrDefault(ctxt, "ClientSecret", "");

        SchemedUrl uri = getTokenUri(ctxt);
        // Raises a missing TokenURI property error when no token URI resolves.
        if (uri == null)
            throw PhoenixError.missingPropertyError("TokenURI");

        final HttpPost request = new HttpPost(uri.url);

        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("grant_type", "refresh_token"));
        // The refresh token is sent under getRefreshTokenParam, which is "refresh_token" unless
        // the constructor named another field.
        list.add(new BasicNameValuePair(getRefreshTokenParam(), new String(refreshToken)));
        String redirectUri = getRedirectUri(ctxt);
        if (redirectUri != null)
            list.add(new BasicNameValuePair("redirect_uri", redirectUri));
        appendFormParams(list, ctxt, false);

        // No default is applied here, so an unset mode reaches fromName(null), which matches
        // neither name and selects ALL. Client credentials then go in both the header and the
        // form, after the extra parameters.
        String credentialsMode = ctxt.getSessionOptions().getString("ClientCredentialsMode");
        ClientAuthMethod.fromName(credentialsMode).apply(
                new HeaderSink() {
                    @Override
                    public void setHeader(String name, String value) {
                        request.setHeader(name, value);
                    }

                    @Override
                    public void addParam(String name, String value) {
                        list.add(new BasicNameValuePair(name, value));
                    }
                }, clientId, clientSecret);

        request.setEntity(new UrlEncodedFormEntity(list, TextUtils.UTF8));
        return request;
    }

    protected Credentials2 refreshCredentials(AuthContext ctxt, char[] refreshToken) {
        Credentials2 creds = new Credentials2();
        HttpPost request = buildRefreshRequest(ctxt, refreshToken);
        creds.lastResponse = ((RequestContext) ctxt).execute(request, OperationType.LOGIN, null, ResultFormat.JSON, "OAuth2:login:refreshtoken");
        applyTokens(creds);
        return creds;
    }

    public HttpPost buildPasswordRequest(AuthContext ctxt) {
        // User is required, because requireProperty with a null default throws on a missing or
        // empty value, while Password defaults to empty.
        String userName = requireProperty(ctxt, "User", null);
        String password = getSecretOrDefault(ctxt, "Password", "");
        char[] clientIdChars = ctxt.getSessionOptions().getSecret("ClientID");
        char[] clientSecretChars = ctxt.getSessionOptions().getSecret("ClientSecret");
        HttpPost request = new HttpPost(getTokenUri(ctxt).url);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("grant_type", "password"));
        list.add(new BasicNameValuePair("username", userName));
        list.add(new BasicNameValuePair("password", password));
        // client_id is sent only for a non-empty ClientID secret, and client_secret also needs a
        // non-null ClientSecret; an empty secret is sent as an empty field.
        if (clientIdChars != null && clientIdChars.length > 0) {
            list.add(new BasicNameValuePair("client_id", new String(clientIdChars)));
            if (clientSecretChars != null)
                list.add(new BasicNameValuePair("client_secret", new String(clientSecretChars)));
        }
        String scope = getScope(ctxt);
        if (scope != null)
            list.add(new BasicNameValuePair("scope", scope));
        appendFormParams(list, ctxt, false);
        request.setEntity(new UrlEncodedFormEntity(list, TextUtils.UTF8));
        return request;
    }

    protected Credentials2 loginWithPassword(AuthContext ctxt) {
        Credentials2 creds = new Credentials2();
        HttpPost request = buildPasswordRequest(ctxt);
        creds.lastResponse = ((RequestContext) ctxt).execute(request, OperationType.LOGIN, null, ResultFormat.JSON, "OAuth2:login:password");
        applyTokens(creds);
        return creds;
    }

    private HttpGet buildClientCredentialsGet(AuthContext ctxt) {
        String clientId = getSecretOrDefault(ctxt, "ClientID", null);
        String clientSecret = getSecretOrDefault(ctxt, "ClientSecret", "");
        SchemedUrl uri = getTokenUri(ctxt);
        // A GET is built only when the token URI has no scheme or a GET scheme; any other scheme
        // returns null.
        if (uri.scheme != null && uri.scheme != HttpMethod.GET)
            return null;

        try {
            URIBuilder builder = new URIBuilder(uri.url);
            builder.setParameter("grant_type", "client_credentials");
            // Client credentials travel in the query string in this variant, and ClientID is
            // required.
            builder.setParameter("client_id", clientId);
            builder.setParameter("client_secret", clientSecret);
            appendParams(builder, ctxt, true);
            return new HttpGet(builder.build());
        } catch (URISyntaxException e) {
            throw PhoenixError.uriSyntaxError(e);
        }
    }

    private HttpPost buildClientCredentialsPost(AuthContext ctxt, boolean necessary) {
        // The Basic header is built before the scheme check, so a missing ClientID throws even
        // when the method would return null.
        String authHeader = TextUtils.basicAuthValue(getSecretOrDefault(ctxt, "ClientID", null) + ':' + getSecretOrDefault(ctxt, "ClientSecret", ""));
        SchemedUrl uri = getTokenUri(ctxt);
        // Without necessary, a POST is built only when the token URI's scheme is explicitly POST;
        // after a failed GET it is always built.
        if (!necessary && uri.scheme != HttpMethod.POST)
            return null;
        try {
            URIBuilder builder = new URIBuilder(uri.url);
            HttpPost request = new HttpPost(builder.build());
            request.setHeader("Authorization", authHeader);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("grant_type", "client_credentials"));
            String scope = getScope(ctxt);
            if (scope != null)
                list.add(new BasicNameValuePair("scope", scope));
            appendFormParams(list, ctxt, false);
            request.setEntity(new UrlEncodedFormEntity(list, TextUtils.UTF8));
            return request;
        } catch (URISyntaxException e) {
            throw PhoenixError.uriSyntaxError(e);
        }
    }

    /**
     * Example: a token URI with no scheme tries GET first, and if that throws, the POST is forced.
     * A POST scheme skips the GET and builds the POST. Any other scheme makes both builders return
     * null, so null is returned; authenticate ignores that, while reauthenticate raises 9933.
     */
    private Credentials2 loginWithClientCredentials(AuthContext ctxt) {
        Credentials2 creds = new Credentials2();
        boolean forcePost = false;
        HttpGet get = buildClientCredentialsGet(ctxt);
        if (get != null) {
            // The catch covers applyTokens as well as the request, so any failure in the GET path
            // leads to the POST; exceptions from the POST propagate.
            try {
                creds.lastResponse = ((RequestContext) ctxt).execute(get, OperationType.LOGIN, null, ResultFormat.JSON, "OAuth2:login:clientid");
                applyTokens(creds);
                return creds;
            } catch (Exception e) {
                // on failure, try again with POST
                forcePost = true;
            }
        }

        HttpPost post = buildClientCredentialsPost(ctxt, forcePost);
        if (post != null) {
            creds.lastResponse = ((RequestContext) ctxt).execute(post, OperationType.LOGIN, null, ResultFormat.JSON, "OAuth2:login:clientid");
            applyTokens(creds);
            return creds;
        }

        return null;
    }

    @Override
    public void clear(AuthContext ctxt) {
        // The logoff request is best effort: its failures are ignored, and the local tokens and
        // flag are cleared in every case.
        SchemedUrl logoutUri = getLogoffUri(ctxt);
        if (logoutUri != null) {
            HttpPost post = new HttpPost(logoutUri.url);
            try {
                ((RequestContext) ctxt).execute(post, OperationType.GOODBYE, null, "OAuth2:logout");
            } catch (Exception e) {
                // ignore
            }
        }

        accessToken = null;
        refreshToken = null;
        authenticated = false;
    }

    @Override
    public void applyAuth(AuthContext ctxt, HttpRequestBase request, OperationType optype) {
        // Requests with non-HTTP schemes are left untouched; the prefix test matches both http and
        // https.
        if (!request.getURI().getScheme().startsWith("http"))
            return;

        // AuthHeader names a header that carries the SecurityToken secret; it is added for every
        // operation type, including LOGIN, because it comes before the early return.
        String authHeader = ctxt.getSessionOptions().getString("AuthHeader");
        if (!TextUtils.isEmpty(authHeader)) {
            char[] secToken = ctxt.getSessionOptions().getSecret("SecurityToken");
            if (!TextUtils.isEmpty(secToken))
                request.setHeader(authHeader, new String(secToken));
        }

        // Login requests get no access token header and do not trigger authenticate, which itself
        // issues LOGIN requests.
        if (optype == OperationType.LOGIN)
            return;

        if (!authenticated)
            authenticate(ctxt);

        // The header value is the prefix plus the token; with the defaults and token "abc" this
        // gives "Authorization: Bearer abc".
        if (accessToken != null) {
            // set the authorization header
            if (getTokenPrefix() == null)
                request.setHeader(getHeaderName(), new String(accessToken));
            else
                request.setHeader(getHeaderName(),
                        getTokenPrefix() + new String(accessToken));
        }
    }

    @Override
    public void handleResponse(HttpResponse response, OperationType optype) {
    }

    /**
     * These are the JSON field names that applyTokens reads from the token reply.
     */
    public String getAccessTokenParam() {
        return accessTokenParam == null ? "access_token" : accessTokenParam;
    }

    public String getRefreshTokenParam() {
        return refreshTokenParam == null ? "refresh_token" : refreshTokenParam;
    }

    /**
     * Lookup order is constructor scopes, then the session Scope property, then the connection
     * option Scope, a String array joined with spaces; an empty value moves on to the next source.
     */
    public String getScope(AuthContext ctxt) {
        if (!TextUtils.isEmpty(scope))
            return scope;

        String scope = ctxt.getSessionOptions().getString("Scope");
        if (!TextUtils.isEmpty(scope))
            return scope;

        String[] scopes = (String[]) connectionOption(ctxt, "Scope");
        if (!TextUtils.isEmpty(scopes))
            return TextUtils.joinNonNull(scopes, ' ');

        return null;
    }

    public String getRedirectUri(AuthContext ctxt) {
        // Only the URL text is returned; any scheme that resolveUrl found is dropped.
        SchemedUrl uri = resolveSchemedUrl(ctxt, redirectUri, "RedirectURI");
        return uri == null ? null : uri.url;
    }

    /**
     * The token URL given to the constructor; null when the TokenURI property supplies it.
     */
    public String getTokenUrl() {
        return tokenUri;
    }

    public SchemedUrl getAuthUri(AuthContext ctxt) {
        return resolveSchemedUrl(ctxt, authUri, "AuthURI");
    }

    public SchemedUrl getTokenUri(AuthContext ctxt) {
        return resolveSchemedUrl(ctxt, tokenUri, "TokenURI");
    }

    public SchemedUrl getLogoffUri(AuthContext ctxt) {
        return resolveSchemedUrl(ctxt, logoffUri, "LogoffURI");
    }

    /**
     * A constructor value wins; otherwise the session property is used, then the connection option
     * with the same name. An empty result gives null, and any other text is resolved by
     * AuthHelper.resolveUrl against the session properties.
     */
    private static SchemedUrl resolveSchemedUrl(AuthContext ctxt, String cfg, String propertyName) {
        ConnectionProperties2 props = ctxt.getSessionOptions();
        if (cfg == null) {
            cfg = props.getString(propertyName);
            if (TextUtils.isEmpty(cfg))
                cfg = (String) connectionOption(ctxt, propertyName);
        }
        if (TextUtils.isEmpty(cfg))
            return null;
        return AuthHelper.resolveUrl(props, cfg);
    }

    private int getPort(AuthContext ctxt) {
        String uri = getRedirectUri(ctxt);
        if (uri == null)
            return 0;

        Matcher m = Pattern.compile("https?://[\\[\\]-a-zA-z0-9.]+(:[0-9]+)?(?:/.*)?").matcher(uri);
        if (m.matches())
            return Integer.parseInt(m.group(1).substring(1));
        return 0;
    }

    public String getTokenPrefix() {
        return tokenPrefix == null ? "Bearer " : tokenPrefix;
    }

    public String getHeaderName() {
        return headerName == null ? "Authorization" : headerName;
    }

    /**
     * Treats an empty string like a missing one: the default is returned if it is non-null,
     * otherwise a missing property error is thrown. For example, requireProperty(ctxt, "User",
     * null) with User="" throws.
     */
    protected static String requireProperty(AuthContext ctxt, String key,
			String defaultValue) {
		String value = ctxt.getSessionOptions().getString(key);
		if (value == null || value.length() == 0) {
			if (defaultValue != null)
				return defaultValue;

			throw PhoenixError.missingPropertyError(key);
		}
		return value;
	}

	/**
	 * Same rule for secrets, with the char array converted to a String; for example, an unset
	 * ClientSecret with default "" yields "".
	 */
	protected static String getSecretOrDefault(AuthContext ctxt, String key,
			String defaultValue) {
		char[] value = ctxt.getSessionOptions().getSecret(key);

		if (value == null || value.length == 0) {
			if (defaultValue == null)
				throw PhoenixError.missingPropertyError(key);
			return defaultValue;
		}
		return new String(value);
	}

	/**
	 * A null flag means the parameter goes everywhere; otherwise true selects URL queries and
	 * false selects form bodies. setParameter replaces values, while appendFormParams appends, so
	 * a form can carry repeated names.
	 */
	private void appendParams(URIBuilder builder, AuthContext ctxt, boolean query) {
		if (extraParams != null)
			for (KeyValue lc : extraParams)
				if (lc.getFlag() == null || lc.getFlag() == query)
					builder.setParameter(lc.getName(), resolveValue(ctxt, lc.getValue()));
	}

	protected void appendFormParams(List<NameValuePair> list,
			AuthContext ctxt, boolean query) {
		if (extraParams != null) {
			for (KeyValue lc : extraParams)
				if (lc.getFlag() == null || lc.getFlag() == query) {
					list.add(new BasicNameValuePair(lc.getName(),
							resolveValue(ctxt, lc.getValue())));
				}
		}
	}

	private String resolveValue(AuthContext ctxt, String value) {
		if (value == null)
			return "";

		// string constant or expression looks like \'valueToEscape\'
		int len = value.length();
		// A single-quoted value is a literal, so "'abc'" yields abc; a lone "'" of length one is
		// not treated as quoted.
		if (len >= 2 && value.charAt(0) == '\'' && value.charAt(len - 1) == '\'')
			return value.substring(1, len - 1);

		// magic expressions
		if ("*ip".equals(value)) {
			// Computed once per instance; when no local address is found, a random UUID without
			// dashes stands in.
			if (cachedIp == null) {
				cachedIp = TextUtils.localIpAddress(false);
				if (cachedIp == null)
					cachedIp = UUID.randomUUID().toString().replace("-", "");

				// The "d2c-" prefix is applied to both the address and the random fallback.
				cachedIp = "d2c-" + cachedIp;
			}
			return cachedIp;
		}

		Properties props = ctxt.getSessionOptions().getProperties();
		// The digest input is the credentials read from raw session properties, plus a random
		// UUID; User and Password are included only when password login is allowed. The result is
		// cached, so every *state use in this instance shares one value.
		if ("*state".equals(value)) {
			if (cachedState == null) {
				StringBuilder buf = new StringBuilder();
				if (allowPasswordLogin)
					buf.append(props.getProperty("User", ""))
							.append(props.getProperty("Password", ""));
				buf.append(props.getProperty("ClientID", "")).append(
						props.getProperty("ClientSecret", ""));
				buf.append(UUID.randomUUID().toString());
				cachedState = TextUtils.digestHex(buf.toString());
			}
			return cachedState;
		}

		// Any other value is taken as a session property name, and an unset property yields null.
		return props.getProperty(value);
	}

	protected void applyTokens(Credentials2 creds) {
		// The access token field fills password and the refresh token field fills securityToken; a
		// missing field leaves the earlier value in creds unchanged.
		String token = TextUtils.getText(creds.lastResponse.getJson(),
				getAccessTokenParam());
		if (token != null)
			creds.password = token.toCharArray();

		token = TextUtils.getText(creds.lastResponse.getJson(),
				getRefreshTokenParam());
		if (token != null)
			creds.securityToken = token.toCharArray();

		// Stored even when the reply held no tokens, so getTokenResponse always reflects the
		// latest reply.
		this.tokenResponse = creds.lastResponse.getJson();
	}

	public String getTokenUriValue() {
		return tokenUri;
	}

    /**
     * Lets callers set the flag directly, which decides whether the next applyAuth calls
     * authenticate.
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Receives what ClientAuthMethod.apply emits: headers through setHeader, and form fields
     * through addParam.
     */
    private static interface HeaderSink {
        void setHeader(String name, String value);
        void addParam(String key, String value);
    }

    /**
     * Ways of sending client credentials: BASIC sends only the header, URL sends only form fields,
     * and ALL sends both.
     */
    private static enum ClientAuthMethod {
        BASIC(true, false),
        URL(false, true),
		ALL(true, true);

        private boolean sendHeader;
        private boolean sendParams;

        private ClientAuthMethod(boolean h, boolean p) {
            sendHeader = h;
            sendParams = p;
        }

        public void apply(HeaderSink sink, String clientId, String clientSecret) {
            // The Basic header always encodes "id:secret", even when the secret is empty.
            if (sendHeader)
                sink.setHeader("Authorization", TextUtils.basicAuthValue(clientId + ':' + clientSecret));

            if (sendParams) {
                sink.addParam("client_id", clientId);
                // An empty or null secret skips the form field, while client_id is always added in
                // this mode.
                if (!TextUtils.isEmpty(clientSecret))
                    sink.addParam("client_secret", clientSecret);
            }
        }

        // anything other than BASIC or URL selects ALL
        public static ClientAuthMethod fromName(String name) {
            if (BASIC.toString().equalsIgnoreCase(name))
                return BASIC;
            if (URL.toString().equalsIgnoreCase(name))
                return URL;

            return ALL;
        }
    }
}
