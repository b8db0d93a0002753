package com.ibm.es.nuvo.documentqueue;

/**
 * Texts shared by the document queue classes.
 */
final class Messages
{
    static final String copyright = IBMCopyright.COPYRIGHT;

    private Messages()
    {
    }
}
