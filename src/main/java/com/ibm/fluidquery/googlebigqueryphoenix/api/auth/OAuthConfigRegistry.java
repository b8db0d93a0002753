/*
 * Loads OAuth client configurations and caches them per URL key. getInstance looks the key up in a
 * static map under the class lock; on a miss it builds a registry, loads it and caches it, so
 * later calls with the same key share one instance. Loading opens a resource whose path is derived
 * from the key, reads it as UTF-8, passes the text through the decryptor and parses it as JSON.
 * The "oAuth" array yields one client config per entry, keyed by name, and "oAuthAppResolver" is
 * kept as text.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.SecretDecryptor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class OAuthConfigRegistry {

	/**
	 * Guarded only by the synchronized getInstance. Keys are the url exactly as passed, while the
	 * resource path lowercases it, so "BigQuery" and "bigquery" load the same file into two
	 * separate entries.
	 */
	private static Map<String, OAuthConfigRegistry> cache = new HashMap<String, OAuthConfigRegistry>();

	private final Map<String, OAuthClientConfig> configsByName;
	private String appResolver = null;

	private OAuthConfigRegistry() {
		this.configsByName = new HashMap<String, OAuthClientConfig>();
	}

	public static synchronized OAuthConfigRegistry getInstance(String url) {
		OAuthConfigRegistry registry = cache.get(url);
		if (registry == null) {
			registry = new OAuthConfigRegistry();
			// load runs before put, so if loading throws, nothing is cached and the next call for
			// that key tries again.
			registry.load(url);
			cache.put(url, registry);
		}
		return registry;
	}

	void load(String url) {

		try {
			InputStream stream = this.openConfigStream(url);
			// A missing resource leaves the registry empty; it is still cached, getConfig returns
			// null for every name and getAppResolver returns null.
			if (stream != null) {
				String text = new String(TextUtils.readBytes(stream, null), TextUtils.UTF8);
				if (text != null) {
					text = SecretDecryptor.getInstance().decrypt(text);
					this.parseConfig(text);
				}
			}
		} catch (IOException ex) {
			throw PhoenixError.createLoggedError(null, ex, 9900);
		} catch (URISyntaxException ex) {
			throw PhoenixError.uriSyntaxError(ex);
		}
	}

	InputStream openConfigStream(String url) throws URISyntaxException {
		// For example, url "BigQuery" gives the resource path
		// "/com/ibm/fluidquery/jdbc/bigquery/oauth2/oauth2.dat".
		String resource = String.format("/com/ibm/fluidquery/jdbc/%s/oauth2/oauth2.dat", url.toLowerCase());
		return RequestContext.findResourceStream((AbstractSqlDriver) null, (AsyncLogBuilder) null, resource);
	}

	private void parseConfig(String text) {
		try {
			JsonNode root = TextUtils.JSON_MAPPER.readTree(text);

			JsonNode oAuths = root.get("oAuth");
			if (oAuths.isArray()) {
				for (JsonNode oauth : oAuths) {
					OAuthClientConfig config = new OAuthClientConfig(oauth);
					// Entries that share a name overwrite one another; the last one in the array
					// wins.
					this.configsByName.put(config.getName(), config);
				}
			}
			// app resolver
			JsonNode appResolverNode = root.get("oAuthAppResolver");
			// A missing "oAuthAppResolver" key leaves the resolver null.
			this.appResolver = (appResolverNode != null) ? appResolverNode.asText() : null;

		} catch (IOException ex) {
			throw PhoenixError.createLoggedError(null, ex, 9900);
		}
	}

	public OAuthClientConfig getConfig(String clientName) {
		return this.configsByName.get(clientName);
	}

	public String getAppResolver() {
		return this.appResolver;
	}
}
