package com.ibm.es.nuvo.common;

import java.net.InetAddress;

import org.apache.lucene.index.Term;

/**
 * Constants shared by the indexer and the searchers.
 */
public final class Constants
{
    /**
     * The term under which every document stores its binary key as the payload of one position
     * (field <code>_binary_key</code>, token <code>value</code>).
     */
    public static final Term BINARY_KEY_TERM = new Term("_binary_key", "value");

    /**
     * Names this machine in the names of directories that several servers may share, e.g. the
     * temporary directory: the host name, with characters other than letters, digits, '-' and
     * '.' replaced by '_'.
     */
    public static final String MACHINE_SPECIFIC_IDENTIFIER = machineIdentifier();

    private Constants()
    {
    }

    private static String machineIdentifier()
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            // Any failure to resolve the host falls back to one fixed name, so loading this class
            // never fails here.
            host = "localhost";
        }
        // For example, "web 01:a" becomes "web_01_a".
        return host.replaceAll("[^A-Za-z0-9.-]", "_");
    }
}
