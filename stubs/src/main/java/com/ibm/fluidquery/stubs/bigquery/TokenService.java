/*
 * Stand-in for the sign-in service of the BigQuery service, which can't be had here. Sign-in is
 * not rebuilt: the token endpoint hands out access tokens for well-formed requests of the two
 * grants the driver uses and refuses the others in the service's error shape.
 * - JWT bearer (service accounts): the assertion must be an RS256 JWT whose issuer is a known
 *   account, signed with that account's key, for the token endpoint, short-lived and with a scope.
 * - Refresh token: a known client with its secret and one of its refresh tokens.
 * Access tokens expire after the lifetime set (an hour by default). API calls must carry a
 * token that is known and not expired, or a JWT that a known account signed itself.
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TokenService
{
    /** Audiences the service's token endpoint answers to; the stand-in's own URL is added. */
    private static final String[] AUDIENCES = { "https://oauth2.googleapis.com/token", "https://www.googleapis.com/oauth2/v4/token",
            "https://accounts.google.com/o/oauth2/token" };

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, PublicKey> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private volatile long lifetimeSeconds = 3600;
    private volatile String ownUrl = "";

    void setOwnUrl(String tokenUrl)
    {
        ownUrl = tokenUrl;
    }

    void setLifetime(long seconds)
    {
        lifetimeSeconds = seconds;
    }

    void addAccount(String email, PublicKey key)
    {
        accounts.put(email, key);
    }

    void addClient(String clientId, String secret, String refreshToken)
    {
        clients.put(clientId, secret);
        refreshTokens.put(refreshToken, clientId);
    }

    /** A new access token valid for the given seconds. */
    String issue(long seconds)
    {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        accessTokens.put(token, System.currentTimeMillis() + seconds * 1000);
        return token;
    }

    /**
     * The answer to a token request: status and JSON body.
     *
     * @param form the decoded form fields
     * @param authorization the Authorization header (client_secret_basic), or null
     */
    Object[] token(Map<String, String> form, String authorization)
    {
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer"))
        {
            String refusal = checkAssertion(form.get("assertion"));
            if (refusal != null)
                return refusal.startsWith("Invalid OAuth scope") ? oauthError(400, "invalid_scope", refusal) : oauthError(400, "invalid_grant", refusal);
            return granted(null);
        }
        if (grant.equals("refresh_token"))
        {
            String clientId = form.get("client_id");
            String secret = form.getOrDefault("client_secret", "");
            if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6))
            {
                String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                clientId = urlDecode(pair.substring(0, Math.max(0, pair.indexOf(':'))));
                secret = urlDecode(pair.substring(pair.indexOf(':') + 1));
            }
            if (clientId == null || !clients.containsKey(clientId))
                return oauthError(401, "invalid_client", "The OAuth client was not found.");
            if (!clients.get(clientId).equals(secret))
                return oauthError(401, "invalid_client", "Unauthorized");
            String token = form.get("refresh_token");
            if (token == null || !clientId.equals(refreshTokens.get(token)))
                return oauthError(400, "invalid_grant", "Bad Request");
            return granted("https://www.googleapis.com/auth/bigquery");
        }
        return oauthError(400, "unsupported_grant_type", "Invalid grant_type: " + grant);
    }

    private Object[] granted(String scope)
    {
        ObjectNode body = TableField.JSON.objectNode();
        body.put("access_token", issue(lifetimeSeconds));
        body.put("expires_in", lifetimeSeconds - 1);
        if (scope != null)
            body.put("scope", scope);
        body.put("token_type", "Bearer");
        return new Object[] { 200, body };
    }

    private static Object[] oauthError(int status, String error, String description)
    {
        ObjectNode body = TableField.JSON.objectNode();
        body.put("error", error);
        body.put("error_description", description);
        return new Object[] { status, body };
    }

    /** Null when the JWT bearer assertion is good, else why the service refuses it. */
    private String checkAssertion(String assertion)
    {
        JsonNode claims;
        try
        {
            claims = verify(assertion);
        }
        catch (GeneralSecurityException | IOException | RuntimeException e)
        {
            return e.getMessage();
        }
        boolean audience = ownUrl.equals(claims.path("aud").asText());
        for (String a : AUDIENCES)
            audience |= a.equals(claims.path("aud").asText());
        if (!audience)
            return "Invalid JWT: Failed audience check. The right audience is " + AUDIENCES[0];
        long now = System.currentTimeMillis() / 1000;
        long issued = claims.path("iat").asLong(-1);
        long expires = claims.path("exp").asLong(-1);
        if (issued < 0 || expires <= now || issued > now + 300 || expires - issued > 3600)
            return "Invalid JWT: Token must be a short-lived token (60 minutes) and in a reasonable timeframe. Check your iat and exp values in the JWT claim.";
        if (claims.path("scope").asText().isEmpty())
            return "Invalid OAuth scope or ID token audience provided.";
        return null;
    }

    /** The claims of a JWT signed (RS256) by a known account. */
    private JsonNode verify(String jwt) throws GeneralSecurityException, IOException
    {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3)
            throw new IOException("Invalid JWT: the assertion is not a signed JSON Web Token.");
        JsonNode header = MAPPER.readTree(decode(parts[0]));
        JsonNode claims = MAPPER.readTree(decode(parts[1]));
        PublicKey key = accounts.get(claims.path("iss").asText());
        if (key == null)
            throw new IOException("Invalid grant: account not found");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update((parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!"RS256".equals(header.path("alg").asText()) || !verifier.verify(decode(parts[2])))
            throw new IOException("Invalid JWT Signature.");
        return claims;
    }

    /** Base64 in the URL-safe or the plain alphabet, padded or not. */
    private static byte[] decode(String text)
    {
        return Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_').replace("=", ""));
    }

    /** Whether an API call's Authorization header carries a token the service accepts. */
    boolean accepts(String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7))
            return false;
        String token = authorization.substring(7).trim();
        Long expires = accessTokens.get(token);
        if (expires != null)
            return expires > System.currentTimeMillis();
        try
        {
            // a self-signed JWT of a service account, as gRPC clients send them
            return verify(token).path("exp").asLong(0) > System.currentTimeMillis() / 1000;
        }
        catch (GeneralSecurityException | IOException | RuntimeException e)
        {
            return false;
        }
    }

    static Map<String, String> parseForm(String body)
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String urlDecode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * Writes a service account key file in the service's JSON form (type, project_id,
     * private_key_id, private_key, client_email, client_id, token_uri).
     */
    static void writeKeyFile(Path file, String email, String project, KeyPair keys, String tokenUrl) throws IOException
    {
        ObjectNode key = TableField.JSON.objectNode();
        key.put("type", "service_account");
        key.put("project_id", project);
        key.put("private_key_id", new BigInteger(64, RANDOM).toString(16));
        key.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        key.put("client_email", email);
        key.put("client_id", new BigInteger(64, RANDOM).toString());
        key.put("token_uri", tokenUrl);
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8))
        {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(w, key);
        }
    }

    /** Registers the account of a service account key file; returns its email. */
    String addAccount(Path keyFile) throws IOException, GeneralSecurityException
    {
        JsonNode key = MAPPER.readTree(keyFile.toFile());
        String pem = key.path("private_key").asText().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        addAccount(key.path("client_email").asText(),
                KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())));
        return key.path("client_email").asText();
    }
}
