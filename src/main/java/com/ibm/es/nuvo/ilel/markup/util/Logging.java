/*
 * Hands out one shared java.util.logging Logger for the markup code; it is looked up by a fixed
 * name on the first call and cached in a static field for later calls.
 */
package com.ibm.es.nuvo.ilel.markup.util;

import java.util.logging.Logger;

public class Logging
{
    public static Logger getLogger()
    {
        // The lock covers both the null check and the assignment, so two first callers cannot race
        // between them.
        synchronized (instanceLock)
        {
            if (instance == null)
            {
                instance = Logger.getLogger(LOGGER_NAME);
            }
            return instance;
        }
    }

    private static final String LOGGER_NAME = "com.ibm.ilel.markup";
    private static Logger instance = null;
    private static Object instanceLock = new Object();

    private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00A9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
}
