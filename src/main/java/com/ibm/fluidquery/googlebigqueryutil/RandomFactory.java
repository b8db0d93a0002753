package com.ibm.fluidquery.googlebigqueryutil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Factory for creating Random pseudo-random number generators
 **/
public class RandomFactory
{
    /**
     *
     * create and return the proper Random class for creating random numbers
     *
     * @param randomType specifies the kind of Random requested, now SECURERANDOM or RANDOM is supported
     * @param algorithm  specifies the underlying algorithm for the random number generation
     * @return the requested Random if possible, otherwise a SECURERANDOM
     **/
    public static Random createRandom(String randomType, String algorithm)
    {
        Random generator = null;
        // A null type means SecureRandom. An unknown type, or an algorithm that is not available,
        // also falls back to the default SecureRandom, so the result is never null.
        if (randomType == null || randomType.equalsIgnoreCase("SECURERANDOM")) {
            if (algorithm == null)
                generator = new SecureRandom();
            else {
                try {
                    generator = SecureRandom.getInstance(algorithm);
                }
                catch (NoSuchAlgorithmException e) {
                    // falls back to the default SecureRandom below
                }
            }
        } else if (randomType.equalsIgnoreCase("RANDOM"))
            generator = new Random();

        if (generator == null)
            generator = new SecureRandom();

        return generator;
    }
}
