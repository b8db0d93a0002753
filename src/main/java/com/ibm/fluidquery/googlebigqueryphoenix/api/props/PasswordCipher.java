/*
 * Reversibly masks password characters with a 128-byte mask that is built the first time it is
 * needed from the salt and pepper. It works in one of two modes, chosen when the object is
 * constructed. The default mode XORs each character with a mask byte and inserts filler
 * characters. The useGcm mode uses AES-GCM keyed from the first 16 bytes of the mask. scramble and
 * unscramble pass the current salt and pepper to initMask, which fills the mask on its first call
 * only, so both values must be set before either method is first used.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class PasswordCipher.
 */
class PasswordCipher {
  static final String RANDOM_GENERATOR_KEY = "RANDOMGENERATOR";
  static final String SECURE_RANDOM_ALGORITHM_KEY = "SECURERANDOMALGORITHM";
  /**
   * Length of the mask. The XOR mode cycles through it by output position, and the GCM mode keys
   * AES from its first 16 bytes only.
   */
  private static final int KEY_BYTES = 128;
  /**
   * With FILLER_INTERVAL, places a filler at each output position i where i % 7 == 1, that is at
   * positions 1, 8, 15, and so on.
   */
  private static final int FILLER_OFFSET = 1;
  private static final int FILLER_INTERVAL = 7;
  private final AbstractSqlDriver context;
  /**
   * Null until the first scramble or unscramble, then shared by both directions so that unscramble
   * reverses scramble.
   */
  private byte[] mask;
  private final boolean useGcm;
  private AesGcmCipher gcmCipher;
  private String salt = null;
  private String pepper = null;

  /**
   * Instantiates a new password cipher.
   *
   * @param context
   *          the context
   */
  PasswordCipher(final AbstractSqlDriver context) {
    this.context = context;
    this.useGcm = false;
  }

  PasswordCipher(final AbstractSqlDriver context, final boolean useGcm) {
    this.context = context;
    this.useGcm = useGcm;
  }

  /**
   * Scramble.
   *
   * @param value
   *          the password
   * @return the scrambled password
   */
  char[] scramble(final char[] value) {
    return scrambleChars(value, salt, pepper);
  }

  /**
   * Unscramble.
   *
   * @param value
   *          the password
   * @return the unscrambled password
   */
  char[] unscramble(final char[] value) {
    return unscrambleChars(value, salt, pepper);
  }

  /**
   * Has an effect only before the first scramble or unscramble, because initMask reads the salt
   * just once.
   */
  void setSalt(final String salt) {
    this.salt = salt;
  }

  void setPepper(final String pepper) {
    this.pepper = pepper;
  }

  String getSalt() {
    return salt;
  }

  String getPepper() {
    return pepper;
  }

  AbstractSqlDriver getContext() {
    return context;
  }

  /**
   * Scramble chars.
   *
   * @param value the value
   * @return the char[]
   */
  private char[] scrambleChars(final char[] value, final String salt, final String pepper) {
    initMask(salt, pepper);
    if (useGcm)
      return gcmCipher.encrypt(value);
    // Adds one filler for the first gap and one for each further six data characters. For 7 input
    // chars, size = 7 + 1 + 6/6 = 9, with fillers at positions 1 and 8. Inputs of length 0 or 1
    // get no filler.
    final int size = value.length <= FILLER_OFFSET ? value.length : value.length + FILLER_OFFSET + ((value.length - FILLER_OFFSET) / (FILLER_INTERVAL - FILLER_OFFSET));
    final char[] buffer = new char[size];
    for (int i = 0, j = 0; i < buffer.length; ++i) {
      // The mask byte is chosen by output position. unscrambleChars walks the same positions, so
      // each data character is XORed again with the same byte and restored.
      final byte b = mask[i % KEY_BYTES];
      // A filler slot holds the mask byte itself and consumes no input character.
      if (i % FILLER_INTERVAL == FILLER_OFFSET)
        buffer[i] = (char)b;
      else
        buffer[i] = (char)(value[j++] ^ b);
    }
    return buffer;
  }

  /**
   * Unscramble chars.
   *
   * @param value the value
   * @return the char[]
   */
  private char[] unscrambleChars(final char[] value, final String salt, final String pepper) {
    initMask(salt, pepper);
    if (useGcm)
      return gcmCipher.decrypt(value);
    // Inverts the size rule in scrambleChars. For 9 chars: 9 - 1 - 7/7 = 7 data characters. For 3
    // chars: 3 - 1 - 1/7 = 2.
    final int size = value.length <= FILLER_OFFSET ? value.length : value.length - FILLER_OFFSET - ((value.length - FILLER_OFFSET - FILLER_OFFSET) / FILLER_INTERVAL);
    final char[] buffer = new char[size];
    for (int i = 0, j = 0; i < value.length; ++i) {
      final byte b = mask[i % KEY_BYTES];
      // Filler positions are skipped, and only the data positions are XORed back into the buffer.
      if (i % FILLER_INTERVAL != FILLER_OFFSET)
        buffer[j++] = (char)(value[i] ^ b);
    }
    return buffer;
  }

  /**
   * Inits the mask.
   */
  private synchronized void initMask(final String salt, final String pepper) {
    // The check runs under the instance lock, so concurrent first calls build just one mask and
    // one gcmCipher.
    if (mask == null) {
      final SecureRandom random = RandomSource.createSecureRandom(salt, pepper);
      mask = new byte[KEY_BYTES];
      random.nextBytes(mask);
      // gcmCipher exists only after this line runs, so the GCM branches depend on initMask being
      // called first.
      if (useGcm && gcmCipher == null)
        gcmCipher = new AesGcmCipher(mask);
    }
  }

  private static class AesGcmCipher {
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] iv = {-59,-60,-57,-63,-44,-59,-30,-56};
    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;
    private Cipher cipher;
    private IvParameterSpec ivSpec;

    private AesGcmCipher(final byte[] key) {
      try {
        // AES-128 key taken from mask bytes 0 to 15.
        keySpec = new SecretKeySpec(key, 0, 16, "AES");
        cipher = Cipher.getInstance("AES/GCM/NoPadding");
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    private char[] encrypt(final char[] chars) {
      try {
        final SecretKey key = (SecretKey)keySpec;
        final byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        // Each call draws a fresh 12-byte nonce and re-initialises the shared Cipher. GCM appends
        // a 16-byte tag, so sealed is 16 bytes longer than the input bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        final byte[] bytes = ByteArrays.toBytes(chars, 0, chars.length);
        final byte[] sealed = cipher.doFinal(bytes);
        // The nonce is stored ahead of the sealed bytes so decrypt can recover it.
        final byte[] buffer = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, buffer, 0, nonce.length);
        System.arraycopy(sealed, 0, buffer, nonce.length, sealed.length);
        char[] cbuff = new char[buffer.length / 2];
        ByteArrays.toChars(buffer, 0, cbuff, 0, buffer.length);
        return cbuff;
      }
      catch(Exception ex) {
        // Any failure, a failed setup included, is thrown to the caller.
        throw new IllegalStateException(ex);
      }
    }

    private char[] decrypt(final char[] chars) {
      try {
        final SecretKey key = (SecretKey)keySpec;
        final byte[] bytes = ByteArrays.toBytes(chars, 0, chars.length);
        // The first NONCE_BYTES bytes give the nonce, and the rest is ciphertext plus tag. doFinal
        // throws if the tag does not verify, for example after a different key or altered input.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES));
        final byte[] buffer = cipher.doFinal(bytes, NONCE_BYTES, bytes.length - NONCE_BYTES);
        char[] cbuff = new char[buffer.length / 2];
        ByteArrays.toChars(buffer, 0, cbuff, 0, buffer.length);
        return cbuff;
      }
      catch(Exception ex) {
        throw new IllegalStateException(ex);
      }
    }
  }
}
