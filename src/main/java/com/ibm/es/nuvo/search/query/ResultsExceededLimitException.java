package com.ibm.es.nuvo.search.query;

/**
 * Thrown by a hit collector to stop a search once it has gathered as many results as the query
 * may return.
 */
public class ResultsExceededLimitException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
