package com.ibm.es.nuvo.documentqueue;

/**
 * The copyright text the document queue classes carry.
 */
final class IBMCopyright
{
    /**
     * The whole text is a compile-time constant, so classes reading it get it inlined.
     */
    static final String COPYRIGHT =
        "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   " +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
        "GSA ADP Schedule Contract with Acme Ltd.";

    private IBMCopyright()
    {
    }
}
