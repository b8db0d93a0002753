/*
 * Immutable holder for a response that OAuthHandler builds: content type, body bytes and HTTP
 * status code, each set once in the constructor and read through getters.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

public class HttpResult {
    private String contentType;
    private byte[] body;
    private int statusCode;

    public HttpResult(String contentType, byte[] body, int statusCode) {
        super();
        this.contentType = contentType;
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getContentType() {
        return this.contentType;
    }

    public byte[] getBody() {
        return this.body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
