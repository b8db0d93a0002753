package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.conn.ssl.SSLConnectionSocketFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.conn.ssl.SSLContexts;
import java.util.Properties;

/**
 * The socket factory of the https scheme: TLS with the JVM's default trust store and key store
 * (the javax.net.ssl system properties), checking that the server certificate names the host.
 */
public class TlsSocketFactory extends SSLConnectionSocketFactory {

    /**
     * Trust and keys come from the JVM default context.
     */
    public TlsSocketFactory(Properties properties) {
        // The default hostname verifier rejects a certificate whose names do not match the host.
        super(SSLContexts.createSystemDefault(), getDefaultHostnameVerifier());
    }
}
