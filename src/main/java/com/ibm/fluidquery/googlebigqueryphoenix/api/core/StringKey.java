/*
 * Turns a StringBuilder's current content into an unchanging map key in one of three forms chosen
 * by length: one shared empty key, a single-char key, or a copied char array. Each form equals
 * only its own class, which holds up because of always picks the class from the length, so equal
 * content lands in the same class.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.Arrays;

/**
 * Map key built from the content of a StringBuilder without creating a String.
 */
public abstract class StringKey {
   
   private static final EmptyKey EMPTY = new EmptyKey();

   public static StringKey of(StringBuilder key) {
      switch (key.length()) {
         case 0:
            return EMPTY;
         case 1:
            return new CharKey(key.charAt(0));
         default:
            return new CharArrayKey(key);
      }
   }

   static class CharArrayKey extends StringKey {
      
      final char[] chars;
      int hash = 0;

      /**
       * The chars are copied, so later edits to the StringBuilder do not change the key.
       */
      private CharArrayKey(StringBuilder key) {
         final int size = key.length();
         this.chars = new char[size];
         key.getChars(0, size, chars, 0);
      }

      /**
       * Zero marks the hash as not computed, so content that hashes to zero is recomputed on each
       * call.
       */
      public int hashCode() {
         if (hash == 0) {
            hash = Arrays.hashCode(chars);
         }
         return hash;
      }

      public boolean equals(Object o) {
         if (!(o instanceof CharArrayKey)) return false;
         return Arrays.equals(chars, ((CharArrayKey) o).chars);
      }
   }

   static class CharKey extends StringKey {
      
      final char ch;

      private CharKey(char ch) {
         this.ch = ch;
      }

      /**
       * The char code is the hash; e.g. 'A' hashes to 65.
       */
      public int hashCode() {
         return (int) ch;
      }

      public boolean equals(Object o) {
         return (o instanceof CharKey && ch == ((CharKey) o).ch);
      }
   }

   static class EmptyKey extends StringKey {

      private EmptyKey() {}

      public int hashCode() {
         return 0;
      }

      public boolean equals(Object o) {
         return (o instanceof EmptyKey);
      }
   }
}
