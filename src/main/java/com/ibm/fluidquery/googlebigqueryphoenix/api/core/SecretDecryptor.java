package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.io.IOException;

/**
 * Reads the encrypted resources of the drivers (OAuthConfigRegistry's oauth2.dat). Their cipher is
 * not part of this code base, so it reads none: decrypt always fails, and the caller reports the
 * resource as unreadable (error 9900). No such resource ships with the BigQuery driver.
 */
public class SecretDecryptor {

    /**
     * One shared instance; the class keeps no state.
     */
    private static final SecretDecryptor INSTANCE = new SecretDecryptor();

    public static SecretDecryptor getInstance() {
        return INSTANCE;
    }

    /**
     * Throws for every input, so callers must treat the IOException as the expected outcome.
     */
    public String decrypt(String text) throws IOException {
        throw new IOException("The encrypted resource cannot be read: its cipher is not available.");
    }
}
