/*
 * Runs a browser-based OAuth 2 authorization-code flow for a driver, keeping state in
 * pendingRequests, which is shared across instances. A first authorize call without oAuthID loads
 * the connection settings, registers a waiting ConnectionConfig under the redirect URI's path and
 * returns that path as oAuthID. redirect with that id sends the browser to the provider and, when
 * the redirect port differs from the portal's, starts a CallbackServer on it. handleToken, fed the
 * callback URI, trades the code for tokens at the token URI and clears waiting. A second authorize
 * call with oAuthID blocks until then, returns tokens or error as JSON and removes the entry.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicNameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.util.EntityUtils;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.entity.UrlEncodedFormEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.utils.URIBuilder;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.CloseableHttpClient;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.HttpClientBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OAuthHandler {

    /**
     * Shared by every handler in the JVM and keyed by the path of the redirect URI, so two
     * requests with the same redirect path replace each other. The map is synchronized, iteration
     * holds its lock, and the waiting flag of an entry is read and written under the entry's lock.
     */
    static Map<String, ConnectionConfig> pendingRequests = Collections.synchronizedMap(new HashMap<String, ConnectionConfig>());
    /**
     * Query key that carries the pendingRequests key between authorize, redirect and the browser;
     * redirect compares it ignoring case when filtering blank values but looks it up exactly.
     */
    static final String OAUTH_ID_PARAM = "oAuthID";
    /**
     * The portal's own port: the default port for a redirect URI, and the one port for which no
     * CallbackServer is started.
     */
    private int port;
    private String driverName;

    /**
     * Path taken from the system property DDTEK.portalTraceFile with 'J' appended; null turns
     * tracing off.
     */
    String traceFile;

    public OAuthHandler(String driverName, int port) {
        this.driverName = driverName;
        this.port = port;
        this.traceFile = System.getProperty("DDTEK.portalTraceFile");
        if (this.traceFile != null) {
            this.traceFile += 'J';
        }
    }

    /**
     * Opens the file in append mode for each line and writes the thread id, epoch millis and the
     * text; I/O failures are caught and ignored, so tracing cannot interrupt the flow.
     */
    void trace(String s) {
        if (this.traceFile != null) {
            try {
                PrintWriter trace = new PrintWriter(new FileOutputStream(this.traceFile, true));
                trace.println(Thread.currentThread().getId() + " " + System.currentTimeMillis() + " " + s);
                trace.close();
            }
            catch (IOException ex) {
                // silently ignore
            }
        }
    }

    /**
     * The presence of oAuthID picks the mode: collect the result of a pending flow, or start a new
     * one from ru (redirect URI) and dv. Every reply is JSON, with 400 for configuration errors
     * and unknown ids.
     */
    public HttpResult authorize(Map<String, String> paramMap) throws IOException {
        HttpResult result = null;
        if (traceFile != null) {
            trace("doOAuth2Authorize()");
        }
        if (paramMap.containsKey(OAUTH_ID_PARAM)) {
            String oAuthId = paramMap.get(OAUTH_ID_PARAM);
            ConnectionConfig request = pendingRequests.get(oAuthId);
            if (request != null) {
                // Polls with PhoenixDriver.pause(100) until handleToken clears waiting; the loop
                // has no other exit, so this call blocks for as long as the callback takes.
                if (isWaiting(request)) {
                    if (traceFile != null) {
                        trace("doOAuth2Authorize(" + oAuthId + "): Waiting for bucket");
                    }
                    // bucket is still waiting for callback
                    while ((request != null) && isWaiting(request)) {
                        PhoenixDriver.pause(100);
                    }
                }
                // callback has arrived
                ObjectNode jobj = TextUtils.JSON_MAPPER.createObjectNode();
                // handleToken stores the tokens or errorMessage before it clears waiting through
                // the entry's lock, so the values read here are those of the finished exchange.
                if (request.errorMessage != null && !request.errorMessage.trim().isEmpty()) {
                    jobj.put("err", request.errorMessage);
                    jobj.put("msg", "oauth failed");
                } else {
                    jobj.put("at", request.accessToken);
                    jobj.put("rt", request.refreshToken);
                    jobj.put("code", request.authCode);
                }
                String entity = jobj.toString();
                if (traceFile != null) {
                    // tokens are not written to the trace file
                    trace("doOAuth2Authorize(" + oAuthId + "): redirects: " + (jobj.has("err") ? entity : "{tokens hidden}"));
                }
                result = new HttpResult("application/json;charset=utf-8", entity.getBytes(StandardCharsets.UTF_8), 200);
                // Removing the entry makes the result one-shot: a later call with the same oAuthID
                // gets the 400 "No OAuth Request Found" reply.
                pendingRequests.remove(oAuthId);
            } else {
                // bucket does not exist (or has been removed)
                if (traceFile != null) {
                    trace("doOAuth2Authorize(" + oAuthId + "): " + pendingRequests.toString());
                }
                ObjectNode jobj = TextUtils.JSON_MAPPER.createObjectNode();
                jobj.put("err", "No OAuth Request Found");
                jobj.put("msg", "Token Expired");
                result = new HttpResult("application/json;charset=utf-8", jobj.toString().getBytes(StandardCharsets.UTF_8), 400);
            }
            // Releases the port of a CallbackServer that redirect started for this entry, if there
            // is one.
            if (request != null && request.callbackServer != null) {
                request.callbackServer.close();
            }
        } else {
            ConnectionConfig request = new ConnectionConfig();

            request.redirectUri = paramMap.get("ru");
            String dv = paramMap.get("dv");

            Map<String, ConnectionProperties2.PropertyError> errors = new LinkedHashMap<String, ConnectionProperties2.PropertyError>();
            try {
                // loadConfig also receives the new request and has to leave authUri and tokenUri
                // on it; the checks below turn either one missing into a 400 reply.
                ConnectionProperties2 cs = MetadataHelper.loadConfig(this.driverName, dv, errors, request);
                // A URL that could not be parsed leaves cs null and its error in errors.
                if (cs == null) {
                    return new HttpResult("application/json;charset=utf-8", MetadataHelper.toObjectNode(errors).toString().getBytes(StandardCharsets.UTF_8), 400);
                }
                // clientId goes into the provider URL built below; both values go into the token
                // request in handleToken.
                request.clientId = MetadataHelper.getProperty("ClientID", "secret", cs, true);
                request.clientSecret = MetadataHelper.getProperty("ClientSecret", "secret", cs, true);
                if (request.authUri == null) {
                    throw PhoenixError.missingPropertyError("AuthURI");
                }
                if (request.tokenUri == null) {
                    throw PhoenixError.missingPropertyError("TokenURI");
                }
            }
            catch (PhoenixException ex) {
                // Any PhoenixException from loading or from the checks is returned under
                // globalError together with property errors already collected, with status 400.
                errors.put("globalError", new ConnectionProperties2.PropertyError(ex));
                ObjectNode errorJSON = MetadataHelper.toObjectNode(errors);
                result = new HttpResult("application/json;charset=utf-8", errorJSON.toString().getBytes(StandardCharsets.UTF_8), 400);
                return result;
            }
            catch (URISyntaxException ex) {
                throw new IOException(ex);
            }

            try {
                URIBuilder urib = null;
                if (request.redirectUri == null) {
                    urib = new URIBuilder("http://localhost");
                    urib.setPort(port);
                    request.redirectUri = urib.toString();
                } else {
                    urib = new URIBuilder(request.redirectUri);
                    if (urib.getPort() <= 0) {
                        urib.setPort(port);
                        request.redirectUri = urib.toString();
                    }
                }
                String oAuthID = urib.build().getPath();

                // save event info and wait for callback to approve
                request.waiting = true;
                // waiting is set before the entry is published, so an authorize call collecting
                // this id cannot find it unfinished and return early.
                pendingRequests.put(oAuthID, request);

                // Adds client id, redirect URI, code response type, offline access, forced
                // approval and optional scope to the configured authUri; the built URI replaces
                // authUri and is what redirect later sends as Location.
                URIBuilder uri = new URIBuilder(request.authUri);
                uri.setParameter("client_id", request.clientId);
                uri.setParameter("redirect_uri", request.redirectUri);
                uri.setParameter("response_type", "code");
                uri.setParameter("access_type", "offline");
                uri.setParameter("approval_prompt", "force");
                if (request.scope != null) {
                    uri.setParameter("scope", request.scope);
                }
                request.authUri = uri.build();
                if (traceFile != null) {
                    trace("doOAuth2Authorize(" + oAuthID + "): added: " + request.toString());
                }

                ObjectNode jobj = TextUtils.JSON_MAPPER.createObjectNode();
                jobj.put("success", true);
                // This value is the key that redirect and the collecting authorize call look up.
                jobj.put("oAuthID", oAuthID);
                result = new HttpResult("application/json;charset=utf-8", jobj.toString().getBytes(StandardCharsets.UTF_8), 200);
            }
            catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
        return result;
    }

    /**
     * For a pending oAuthID the body is itself a full 302 response head pointing at the provider,
     * while the HttpResult status is 200; every other case gives a 404 head with status 404.
     */
    public HttpResult redirect(String uri) throws IOException {
        HttpResult result = null;
        StringBuilder redirectResponse;
        if (traceFile != null) {
            trace("doOAuthRedirect(" + uri + ')');
        }

        // Without '?', indexOf gives -1, so the whole string is treated as the query.
        String query = uri.substring(uri.indexOf('?') + 1);

        Map<String, String> paramMap = new HashMap<>();
        for (String queryItem : query.split("&")) {
            int pos = queryItem.indexOf('=');
            String key = queryItem.substring(0, pos);
            String val = URLDecoder.decode(queryItem.substring(pos + 1), "UTF-8");
            // Blank values are dropped except for oAuthID, which is kept even when blank; kept
            // values are trimmed. E.g. a=%20&oAuthID=%2Fcb gives {oAuthID=/cb}.
            if (!TextUtils.isBlank(val) || OAUTH_ID_PARAM.equalsIgnoreCase(key)) {
                paramMap.put(key, val.trim());
            }
        }

        if (paramMap.containsKey(OAUTH_ID_PARAM)) {
            String oAuthID = paramMap.get(OAUTH_ID_PARAM);
            if (pendingRequests.containsKey(oAuthID)) {
                redirectResponse = new StringBuilder("HTTP/1.1 302 Found");
                redirectResponse.append("\r\n");
                redirectResponse.append("Location:");
                redirectResponse.append(pendingRequests.get(oAuthID).authUri);
                redirectResponse.append("\r\n").append("\r\n");

                // The listener is started here, before the browser follows Location to the
                // provider, which sends it back to redirectUri.
                startCallbackListener(pendingRequests.get(oAuthID));
                String entity = redirectResponse.toString();
                if (traceFile != null) {
                    trace("doOAuthRedirect(" + oAuthID + "): " + entity);
                }
                result = new HttpResult("application/json;charset=utf-8", entity.getBytes(StandardCharsets.UTF_8), 200);
            } else {
                if (traceFile != null) {
                    trace("doOAuthRedirect(" + oAuthID + "): " + pendingRequests.toString());
                }
            }
        } else {
            if (traceFile != null) {
                trace("doOAuthRedirect(" + uri + "): no " + OAUTH_ID_PARAM);
            }
        }

        if (result == null) {
            redirectResponse = new StringBuilder("HTTP/1.1 404 Not Found");
            redirectResponse.append("\r\n").append("\r\n");
            result = new HttpResult("application/json;charset=utf-8", redirectResponse.toString().getBytes(StandardCharsets.UTF_8), 404);
        }
        return result;
    }

    /**
     * Starts a CallbackServer only when the redirect URI names a port other than the portal's, so
     * a matching port gets no extra listener; bind and other failures come back wrapped in
     * IOException.
     */
    private void startCallbackListener(ConnectionConfig request) throws IOException {
        try {
            if (request.redirectUri != null) {
                URIBuilder parsedURI = new URIBuilder(request.redirectUri);
                int port = parsedURI.getPort();
                if (port != this.port) {
                    request.callbackServer = new CallbackServer(this, port);
                    request.callbackServer.start();
                }
            }
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Takes the provider's redirect back, e.g. /cb?code=xyz from CallbackServer, finds the pending
     * entry, trades the code for tokens and returns an HTML page that closes itself; it returns
     * null when no entry matches.
     */
    public HttpResult handleToken(String uri) throws IOException {
        HttpResult result = null;

        if (traceFile != null) {
            trace("doOAuth2Token(" + uri + ')');
        }
        ConnectionConfig request = null;
        // Holding the map's lock keeps iteration consistent against concurrent put and remove. A
        // key matches when the URI starts with it, and the last match in iteration order wins;
        // e.g. /cb?code=x matches key /cb.
        synchronized (pendingRequests) {
            for (Map.Entry<String, ConnectionConfig> entry : pendingRequests.entrySet()) {
                if (uri.startsWith(entry.getKey())) {
                    request = entry.getValue();
                }
            }
        }
        if (request == null) {
            if (traceFile != null) {
                trace("doOAuth2Token(" + uri + "): " + pendingRequests.toString());
            }
            return null;
        }

        String query = uri.substring(uri.indexOf('?') + 1);

        String authCode = null;
        StringBuilder errText = new StringBuilder(); 
        // The first code= item stops the scan; error, error_description and error_uri are joined
        // in query order, e.g. error=access_denied&error_description=Denied gives "access_denied
        // Description:  Denied".
        for (String queryItem : query.split("&")) {
            if (queryItem.startsWith("code=")) {
                authCode = URLDecoder.decode(queryItem.substring(5), "UTF-8");
                break;
            }
            if (queryItem.startsWith("error=")) {
                errText.append(URLDecoder.decode(queryItem.substring(6), "UTF-8"));
            }
            if (queryItem.startsWith("error_description=")) {
                errText.append(" Description:  " + URLDecoder.decode(queryItem.substring(18), "UTF-8"));
            }
            if (queryItem.startsWith("error_uri=")) {
                errText.append(" Link:  " + URLDecoder.decode(queryItem.substring(10), "UTF-8"));
            }
        }

        String title;
        String message;
        int status;
        if (authCode != null) {
            request.authCode = authCode;
            // Posts a form to tokenUri with the code, the grant type, the same redirect URI sent
            // to the provider and the scope; Basic mode sends the client credentials in an
            // Authorization header, and any other mode sends them as form fields.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(request.tokenUri);
            List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
            post.addHeader("Accept", "application/json");
            urlParameters.add(new BasicNameValuePair("code", authCode));
            urlParameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
            urlParameters.add(new BasicNameValuePair("redirect_uri", request.redirectUri));
            urlParameters.add(new BasicNameValuePair("scope", request.scope));
            if ("Basic".equals(request.clientCredentialsMode)) {
                post.setHeader("Authorization", TextUtils.basicAuthValue(request.clientId + ':' + request.clientSecret));
            } else {
                urlParameters.add(new BasicNameValuePair("client_id", request.clientId));
                urlParameters.add(new BasicNameValuePair("client_secret", request.clientSecret));
            }
            post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
            CloseableHttpResponse response;
            try {
                response = httpClient.execute(post);
                status = response.getStatusLine().getStatusCode();
                // Only status 200 clears waiting here; the tokens are stored first so the waiting
                // authorize call sees them once the lock is released.
                if (200 == status) {
                    JsonNode jobj = TextUtils.JSON_MAPPER.readValue(response.getEntity().getContent(), JsonNode.class);
                    if (jobj.has("access_token")) {
                        request.accessToken = jobj.get("access_token").asText();
                    }
                    if (jobj.has("refresh_token")) {
                        request.refreshToken = jobj.get("refresh_token").asText();
                    }
                    setWaiting(request, false);
                } else {
                    // On any other status the body becomes errorMessage, as JSON text if it parses
                    // and as raw text otherwise, and waiting stays set for the failure branch
                    // below.
                    try {
                        JsonNode jobj = TextUtils.JSON_MAPPER.readValue(response.getEntity().getContent(), JsonNode.class);
                        request.errorMessage = jobj.toString();
                    }
                    catch (Exception err) {
                        try {
                            request.errorMessage = EntityUtils.toString(response.getEntity());
                        }
                        catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
            catch (IOException ex) {
                // A failed exchange releases the waiting authorize() with its error.
                request.errorMessage = String.valueOf(ex);
                setWaiting(request, false);
                throw ex;
            }
            // Any exception before this line skips closing the response and client; a failed
            // exchange has cleared waiting above.
            response.close();
            post.reset();
            httpClient.close();
            // Still waiting means the endpoint did not return 200; a blank error gets a fixed
            // message, waiting is cleared, and the failure page carries the endpoint's status.
            if (request.waiting) {
                if (request.errorMessage == null || request.errorMessage.trim().isEmpty()) {
                    request.errorMessage = "OAuth Token Generation Failed , Unknown Error";
                }
                setWaiting(request, false);
                title = "OAuth Failed";
                message = request.errorMessage;
                result = new HttpResult("text/html;charset=utf-8", buildHtmlPage(title, message).getBytes(StandardCharsets.UTF_8), status);
                if (traceFile != null) {
                    trace("doOAuth2Token (" + uri + "): " + authCode + ", " + request.errorMessage);
                }
            } else {
                title = "Retrieve OAuth2 Tokens";
                message = "Received verification code. Closing...";
                result = new HttpResult("text/html;charset=utf-8", buildHtmlPage(title, message).getBytes(StandardCharsets.UTF_8), 200);
                if (traceFile != null) {
                    trace("doOAuth2Token (" + uri + "): Received verification code.");
                }
            }
        } else {
            // No code in the callback: the joined error text, if not blank, becomes errorMessage,
            // otherwise errorMessage keeps its earlier value; waiting is cleared and the page has
            // status 500.
            if (errText != null && !errText.toString().trim().isEmpty()) {
                request.errorMessage = errText.toString();
            } 
            setWaiting(request, false);
            if (traceFile != null) {
                trace("doOAuth2Token (" + uri + "): " + request.errorMessage);
            }
            result = new HttpResult("text/html;charset=utf-8", buildHtmlPage("OAuth Failed", request.errorMessage).getBytes(StandardCharsets.UTF_8), 500);     
        }
        return result;
    }

    /**
     * Both accessors lock the entry itself, giving the polling authorize call an up-to-date view
     * of waiting and of the fields written before it was cleared.
     */
    private static boolean isWaiting(ConnectionConfig request) {
        synchronized (request) {
            return request.waiting;
        }
    }

    private static void setWaiting(ConnectionConfig request, boolean waiting) {
        synchronized (request) {
            request.waiting = waiting;
        }
    }

    /**
     * The page closes its own window after 1000 ms and calls checkToken on the opener when one
     * exists; only message is escaped, and title is inserted as given.
     */
    private String buildHtmlPage(String title, String message) {
        StringBuilder htmlResponse = new StringBuilder();
        htmlResponse.append("<html>").append("\r\n");
        htmlResponse.append("\t<head>").append("\r\n");
        htmlResponse.append("\t\t<title>").append(title).append("</title>").append("\r\n");
        htmlResponse.append("\t</head>").append("\r\n");
        htmlResponse.append("\t<script>").append("\r\n");
        htmlResponse.append("\t\twindow.setTimeout(function() { window.open(\"\", \"_self\", \"\"); window.close(); }, 1000);")
            .append("\r\n");
        htmlResponse.append("\t\tif (window.opener) { window.opener.checkToken(); }").append("\r\n");
        htmlResponse.append("\t</script>").append("\r\n");
        htmlResponse.append("\t<body>").append("\r\n");
        htmlResponse.append("\t\t<p>").append(escapeHtml(message)).append(" Closing...</p>").append("\r\n");
        htmlResponse.append("\t</body>").append("\r\n");
        htmlResponse.append("</html>");
        return htmlResponse.toString();

    }

    // message text may come from the callback URL or the token endpoint
    private static String escapeHtml(String text) {
        // null passes through as null; otherwise each of < > & " ' becomes its entity, e.g. a<b&c
        // gives a&lt;b&amp;c.
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
