/*
 * Maps each HTTP verb to a factory for the matching Apache HttpClient request object, and parses
 * the verb from the start of a request line. Each constant overrides two builders: one takes a URI
 * and never attaches a body. The other takes a URI string and an optional entity, which PUT, POST
 * and PATCH attach and GET and DELETE drop. fromRequestLine does not use the builders and returns
 * null, rather than throwing, when the line cannot be matched.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpDelete;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPatch;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPut;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;

import java.net.URI;

public enum HttpMethod {
    GET {
        @Override
        public HttpRequestBase createRequest(URI uri) {
            return new HttpGet(uri);
        }

        @Override
        public HttpRequestBase createRequest(String uri, HttpEntity entity) {
            // The entity argument is ignored, so a GET built here never carries a body even when
            // one is passed.
            return new HttpGet(uri);
        }
    },
    PUT {
        @Override
        public HttpRequestBase createRequest(URI uri) {
            return new HttpPut(uri);
        }

        @Override
        public HttpRequestBase createRequest(String uri, HttpEntity entity) {
            HttpPut request = new HttpPut(uri);
            // A null entity leaves the request without a body rather than setting a null one; POST
            // and PATCH follow the same rule.
            if (entity != null) {
                request.setEntity(entity);
            }
            return request;
        }
    },
    POST {
        @Override
        public HttpRequestBase createRequest(URI uri) {
            return new HttpPost(uri);
        }

        @Override
        public HttpRequestBase createRequest(String uri, HttpEntity entity) {
            HttpPost request = new HttpPost(uri);
            if (entity != null) {
                request.setEntity(entity);
            }
            return request;
        }
    },
    PATCH {
        @Override
        public HttpRequestBase createRequest(URI uri) {
            return new HttpPatch(uri);
        }

        @Override
        public HttpRequestBase createRequest(String uri, HttpEntity entity) {
            HttpPatch request = new HttpPatch(uri);
            if (entity != null) {
                request.setEntity(entity);
            }
            return request;
        }
    },
    DELETE {
        @Override
        public HttpRequestBase createRequest(URI uri) {
            return new HttpDelete(uri);
        }

        @Override
        public HttpRequestBase createRequest(String uri, HttpEntity entity) {
            return new HttpDelete(uri);
        }
    };

    /**
     * Matching ignores case because the token is upper-cased first, so "post /items HTTP/1.1"
     * yields POST. Null input, a line without a space and an unknown verb all give null.
     */
    public static final HttpMethod fromRequestLine(String line) {
        if (line == null) {
            return null;
        }
        // the method is the token before the first space
        int sp = line.indexOf(32);
        // A bare token such as "GET" with nothing after it has no space, so it is rejected here
        // before any matching.
        if (sp == -1) {
            return null;
        }
        String name = line.substring(0, sp).toUpperCase();
        for (HttpMethod method : values()) {
            if (method.name().equals(name)) {
                return method;
            }
        }
        // IDENTITY is accepted as another name for GET, but only after no constant name has
        // matched.
        if (name.equals("IDENTITY")) {
            return GET;
        }
        return null;
    }

    /**
     * The URI form builds a request with no body; the String form is the one that can take an
     * entity.
     */
    public abstract HttpRequestBase createRequest(URI uri);

    public abstract HttpRequestBase createRequest(String str, HttpEntity httpEntity);
}
