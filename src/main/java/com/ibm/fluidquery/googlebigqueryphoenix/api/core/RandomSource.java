package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The driver's shared source of secure random numbers, and seeded generators that repeat their
 * sequence for the same seed.
 */
public final class RandomSource {

    public static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private RandomSource() {
    }

    /**
     * A generator seeded only from salt and pepper, so the same pair gives the same sequence.
     */
    public static SecureRandom createSecureRandom(String salt, String pepper) {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed((salt + '\u0000' + pepper).getBytes(StandardCharsets.UTF_8));
            return random;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random int from min to max, both included.
     */
    public static int nextSecureIntInRange(int min, int max) {
        return min + SECURE_RANDOM.nextInt(max - min + 1);
    }

    public static long nextSecureLong() {
        return SECURE_RANDOM.nextLong();
    }
}
