package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;

/**
 * A {@link JsonHttpResponse} is a {@link StatusLine} that contains a json node which was returned
 * from the http request. By calling the method {@link #getJsonBody()} the actual response can be
 * extracted.
 * 
 */
public interface JsonHttpResponse extends StatusLine {

    /**
     * 
     * Returns the json node of the http response.
     * 
     * @return the json node that was extracted from the request response.
     */
    JsonNode getJsonBody();
}
