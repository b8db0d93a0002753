/*
 * Supplies proxy user name and password as char arrays for Basic proxy authorization.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public interface ProxyCredentials {
    char[] getProxyUser();
    char[] getProxyPassword();
}
