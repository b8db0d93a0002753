/*
 * Holds an HTTP method, base and OAuth URLs, a read-only flag and a modifiable string set in
 * public mutable fields, which only the package-private constructor sets.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpMethod;

import java.util.Set;

public class ZephyrSettings {
    public HttpMethod config;
    public String baseUrl;
    public String oauthUrl;
    public boolean readOnly;
    public Set<String> modifiable;

    /**
     * The arguments put modifiable before readOnly, unlike the order of the fields.
     */
    ZephyrSettings(HttpMethod config, String baseUrl, String oauthUrl, Set<String> modifiable, boolean readOnly) {
        this.config = config;
        this.baseUrl = baseUrl;
        this.oauthUrl = oauthUrl;
        this.modifiable = modifiable;
        this.readOnly = readOnly;
    }
}
