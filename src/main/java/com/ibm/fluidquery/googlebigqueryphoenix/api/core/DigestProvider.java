package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provider for SHA-1, MD5 or SHA-256 digests.
 */
public class DigestProvider {

    /**
     * Each index constant below must match the position of its name in this array.
     */
    private final static String[]  ALGORITHM_NAMES = new String[] { "SHA-1", "MD5", "SHA-256" };
    private final static int       SHA1_INDEX      = 0;
    private final static int       MD5_INDEX       = 1;
    private final static int       SHA256_INDEX    = 2;

    /**
     * Only the static factories are meant to be used.
     */
    private DigestProvider() {
        // No instances
    }

    /**
     * Obtain a reference to an MD5 digest.
     * 
     * @return An instance of an MD5 MessageDigest.
     * @throws NoSuchAlgorithmException
     */
    public static MessageDigest md5Digest() throws NoSuchAlgorithmException {

        // MessageDigest.getInstance returns a new object on each call, so callers do not share
        // digest state. The Java platform must support MD5, SHA-1 and SHA-256.
        return MessageDigest.getInstance(ALGORITHM_NAMES[MD5_INDEX]);
    }

    /**
     * Obtain a reference to a SHA1 digest.
     * 
     * @return An instance of a SHA1 MessageDigest.
     * @throws NoSuchAlgorithmException
     */
    public static MessageDigest sha1Digest() throws NoSuchAlgorithmException {

        return MessageDigest.getInstance(ALGORITHM_NAMES[SHA1_INDEX]);
    }

    /**
     * Obtain a reference to a SHA256 digest.
     * 
     * @return An instance of a SHA256 MessageDigest.
     * @throws NoSuchAlgorithmException
     */
    public static MessageDigest sha256Digest() throws NoSuchAlgorithmException {

        return MessageDigest.getInstance(ALGORITHM_NAMES[SHA256_INDEX]);
    }

}
