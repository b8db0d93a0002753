package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.InvalidArgumentException;
import com.ibm.es.nuvo.jvm.JvmSupportManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets kept in configuration files (the API token, backup passwords) with an
 * AES key that is stored in a key file (key.txt) as one line of Base64.
 * <p>
 * {@link #loadDefaultKey(String)} makes a key file's key the one that {@link #encrypt(String)}
 * and {@link #decrypt(String)} use.
 */
public final class Encryption
{
    private static final String ALGORITHM = "AES";
    /**
     * A key of this size is 16 bytes, which the key file holds as 24 Base64 characters ending in
     * "==".
     */
    private static final int KEY_SIZE = 128;

    /**
     * Null until loadDefaultKey succeeds; encrypt and decrypt fail until then.
     */
    private static SecretKey defaultKey = null;

    private Encryption()
    {
    }

    /**
     * Generates a new key. The seed is mixed into the random source, it does not replace it.
     */
    public static SecretKey generateKey(String seed) throws GeneralSecurityException
    {
        try
        {
            SecureRandom random = JvmSupportManager.getJvmSupportInterface().getSecureRandom();
            // setSeed adds to the generator's seed rather than replacing it, so the same seed does
            // not make keys repeatable.
            if (seed != null)
            {
                random.setSeed(seed.getBytes(StandardCharsets.UTF_8));
            }
            KeyGenerator generator = JvmSupportManager.getJvmSupportInterface().getKeyGeneratorFor(ALGORITHM);
            generator.init(KEY_SIZE, random);
            return generator.generateKey();
        }
        catch (GeneralSecurityException e)
        {
            // Security errors pass through unchanged; any other failure, such as one from the JVM
            // support lookup, is wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new GeneralSecurityException("Cannot generate an encryption key", e);
        }
    }

    public static void writeKeyToFile(String keyFileName, SecretKey key) throws IOException
    {
        Writer writer = new OutputStreamWriter(new ReliableFileOutputStream(keyFileName), StandardCharsets.UTF_8);
        try
        {
            writer.write(Base64.encode(key.getEncoded()));
            // This trailing line break is removed again by the trim in readKeyAsStringFromFile.
            writer.write(System.getProperty("line.separator"));
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * @return the key of the key file as it is written there (Base64)
     */
    public static String readKeyAsStringFromFile(String keyFileName) throws IOException
    {
        // trim removes the line separator and any whitespace around the key.
        return new String(Files.readAllBytes(new File(keyFileName).toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Reads the key of the key file and makes it the default key.
     */
    public static SecretKey loadDefaultKey(String keyFileName) throws IOException, ExtendedException
    {
        String text = readKeyAsStringFromFile(keyFileName);
        SecretKey key;
        try
        {
            // Any key length is accepted here; a wrong length only shows up when encrypt or
            // decrypt initialises the cipher.
            key = new SecretKeySpec(Base64.decode(text.toCharArray(), text.length()), ALGORITHM);
        }
        catch (InvalidArgumentException e)
        {
            throw new ExtendedException("The key file " + keyFileName + " holds no key", e);
        }
        // The default key changes only after the file has decoded, so a bad file leaves the
        // previous key in use.
        defaultKey = key;
        return key;
    }

    /**
     * @return the text encrypted with the default key, as Base64
     */
    public static String encrypt(String text) throws ExtendedException
    {
        try
        {
            // The text is encoded as UTF-8 before encryption, and decrypt decodes the result the
            // same way.
            return Base64.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (ExtendedException e)
        {
            // Keeps the message of the missing-key error raised by cipher().
            throw e;
        }
        catch (Exception e)
        {
            throw new ExtendedException("Cannot encrypt", e);
        }
    }

    /**
     * @param encrypted text from {@link #encrypt(String)}
     * @return the plain text
     */
    public static String decrypt(String encrypted) throws ExtendedException
    {
        try
        {
            byte[] bytes = Base64.decode(encrypted.toCharArray(), encrypted.length());
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
        }
        catch (ExtendedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ExtendedException("Cannot decrypt", e);
        }
    }

    private static Cipher cipher(int mode) throws Exception
    {
        // Read once into a local, so a concurrent load cannot swap the key between the null check
        // and init.
        SecretKey key = defaultKey;
        if (key == null)
        {
            throw new ExtendedException("No encryption key is loaded");
        }
        // A new Cipher for every call, because Cipher objects hold state and must not be shared
        // between threads.
        Cipher cipher = JvmSupportManager.getJvmSupportInterface().getCipherFor(ALGORITHM);
        cipher.init(mode, key);
        return cipher;
    }
}
