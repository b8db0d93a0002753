package com.ibm.es.nuvo.jvm;

/**
 * The JvmSupportManager returns the JvmSupport interface used for hooking in
 * encryption libraries. The default implementation is returned.
 */
public class JvmSupportManager {

    private static final String copyright =
        "Acme Confidential OCO Source Materials " +
        "\u00a9 Copyright Acme Ltd. 2006, 2012." +
        "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by" +
        " GSA ADP Schedule Contract with Acme Ltd.";

    /**
     * Created on first call and then shared by all callers.
     */
    private static JvmSupportInterface jvmInterface = null;
    
    /**
     * getJvmSupportInterface
     * returns the shared support interface, creating it on first use.
     * 
     */
    public static JvmSupportInterface getJvmSupportInterface() {

        // This check is not synchronized, so concurrent first calls may each create an instance
        // and one of them is kept.
        if (jvmInterface == null) {
            // Use generic (do nothing) interface for JVM
            jvmInterface = new GenericJvmSupport();
        }
        
        return jvmInterface;
    }
}
