/*
 * Wraps one MessageDigest and returns each digest as Base64 characters. The digest uses SHA-256
 * unless another algorithm is named. getInstance lazily builds one shared SHA-256 hasher.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Hasher
{

   private MessageDigest digest = null;

   public static final String SHA256_ALGORITHM = "SHA-256";
   public static final String SHA_ALGORITHM = "SHA";
   private static Sha256Hasher instance = null;

   public Sha256Hasher(String algorithmUsed) throws NoSuchAlgorithmException {

      // A null or empty algorithm name falls back to SHA-256.
      if(algorithmUsed == null || algorithmUsed.length() == 0)
         algorithmUsed = SHA256_ALGORITHM;


      digest = MessageDigest.getInstance(algorithmUsed);
   }

   public static Sha256Hasher getInstance() {
      try {
         if(instance == null)
           instance = new Sha256Hasher(SHA256_ALGORITHM);
       }catch(NoSuchAlgorithmException e){
         // A missing algorithm provider is rethrown as an unchecked exception, so callers need no
         // catch.
         throw new RuntimeException(e);
       }
       return instance;
   }


   /**
    * Hashes the input array and returns the digest as a Base64 encoded char array.
    */
   public char[] hashToChars(byte[] bytes)
   {
      // Reset clears any leftover input before hashing.
      digest.reset();
      digest.update(bytes);
      return com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec.encode(digest.digest()).toCharArray();
   }


}
