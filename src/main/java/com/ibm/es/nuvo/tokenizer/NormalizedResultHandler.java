package com.ibm.es.nuvo.tokenizer;

/**
 * A version of the ResultHandler interface that deals
 * only with fully normalized tokens.
 */
public interface NormalizedResultHandler {

    /**
     * Receives tokens after type 2 normalization; the token may be null.
     */
    public void addToken(final TToken token);
}
