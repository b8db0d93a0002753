package com.ibm.es.nuvo.jvm;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Platform hooks for heap and Java dumps and for obtaining cipher, key generator and random
 * sources, so callers need not know which JVM or provider is in use.
 */
public interface JvmSupportInterface {

    /**
     * Attempts to dump the current java heap without crashing the VM.  
     * 
     * @throws Exception if heap dump is not supported by the configured JVM
     */
    void takeHeapDump() throws Exception;

    /**
     * Attempts to take a java dump without crashing the VM.  
     * 
     * @throws Exception if java dump is not supported by the configured JVM
     */
    void takeJavaDump() throws Exception;

    /**
     * Creates and returns a cipher for given algorithm.
     * 
     * @param algorithm a known supported algorithm
     * @return a cipher
     * @throws Exception
     */
    Cipher getCipherFor(String algorithm) throws Exception;

    /**
     * Creates and returns a key generator for given algorithm.
     * 
     * @param algorithm a known supported algorithm
     * @return a KeyGenerator
     * @throws Exception
     */
    KeyGenerator getKeyGeneratorFor(String algorithm) throws Exception;

    /**
     * Creates and returns a SecureRandom
     * @return a SecureRandom
     * @throws Exception
     */
    SecureRandom getSecureRandom() throws Exception;

}
