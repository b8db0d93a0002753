/*
 * Collects text and big-endian binary values in a byte array that grows as needed, and shows the
 * content both as bytes and, through its UTF-8 decoding, as a CharSequence. Every append and every
 * change of length clears the cached String and hash, so toString, length, charAt, subSequence and
 * hashCode follow the bytes after the next change. Growth always goes through ensureCapacity, and
 * trim shrinks the array to the used size. The Appendable methods route through appendChar,
 * appendText and appendTextRange.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A compact alternative to the StringBuilder that keeps its content as bytes.
 * <p>
 * Text is converted to and from bytes using TextUtils.UTF8. Characters below
 * 128 are stored directly as single bytes.
 */
public class ByteBuilder implements Appendable, CharSequence, Cloneable {
   
   private byte[] buffer;
   private int size = 0;
   /**
    * Decoded form of the content, built by toString; null means it must be decoded again.
    */
   private String cachedString = null;
   /**
    * Memoized hash, where zero means not yet computed, so content that hashes to zero is
    * recomputed on each call.
    */
   private int cachedHash = 0;

   public ByteBuilder() {
      this.buffer = new byte[16];
   }

   public ByteBuilder(int loadFactor) {
      this.buffer = new byte[loadFactor];
   }

   public ByteBuilder appendByte(byte next) {
      cachedString = null;
      cachedHash = 0;
      ensureCapacity(1);
      buffer[size++] = next;
      return this;
   }

   public ByteBuilder appendBytes(byte[] next) {
      cachedString = null;
      cachedHash = 0;
      ensureCapacity(next.length);
      System.arraycopy(next, 0, buffer, size, next.length);
      size += next.length;
      return this;
   }

   public ByteBuilder appendBytesRange(byte[] next, int start, int length) {
      cachedString = null;
      cachedHash = 0;
      ensureCapacity(length);
      System.arraycopy(next, start, buffer, size, length);
      size += length;
      return this;
   }

   /**
    * Big-endian order: 0x1234 appends 0x12 then 0x34. appendInt and appendLong keep the same
    * high-byte-first order.
    */
   public ByteBuilder appendShort(short next) {
      cachedString = null;
      cachedHash = 0;
      ensureCapacity(2);
      buffer[size++] = (byte) (next >> 8);
      buffer[size++] = (byte) (next & 0xFF);
      return this;
   }

   public ByteBuilder appendChar(char next) {
      cachedString = null;
      cachedHash = 0;
      // ASCII maps to one identical UTF-8 byte, which avoids building a String; a high surrogate
      // is held as its three-byte form until its low half arrives; other chars go through the
      // encoder.
      if (next < 128) {
         ensureCapacity(1);
         buffer[size++] = (byte) next;
      }
      else if (Character.isLowSurrogate(next) && size >= 3 && (buffer[size - 3] & 0xFF) == 0xED
            && (buffer[size - 2] & 0xF0) == 0xA0) {
         // Reads the held high surrogate back from its two continuation bytes under the 0xD000
         // prefix, drops those three bytes and appends the pair's four-byte UTF-8 form instead.
         char high = (char) (0xD000 | ((buffer[size - 2] & 0x3F) << 6) | (buffer[size - 1] & 0x3F));
         size -= 3;
         appendBytes(new String(new char[] {high, next}).getBytes(TextUtils.UTF8));
      }
      else if (Character.isHighSurrogate(next)) {
         // Example: 0xD83D is held as ED A0 BD, and the low-surrogate branch rebuilds 0xD000 |
         // 0x20<<6 | 0x3D = 0xD83D from it.
         ensureCapacity(3);
         buffer[size++] = (byte) 0xED;
         buffer[size++] = (byte) (0x80 | ((next >> 6) & 0x3F));
         buffer[size++] = (byte) (0x80 | (next & 0x3F));
      }
      else appendBytes(Character.toString(next).getBytes(TextUtils.UTF8));
      return this;
   }

   public ByteBuilder appendInt(int next) {
      cachedString = null;
      cachedHash = 0;
      ensureCapacity(4);
      buffer[size++] = (byte) (next >> 24);
      buffer[size++] = (byte) (next >> 16);
      buffer[size++] = (byte) (next >> 8);
      buffer[size++] = (byte) (next & 0xFF);
      return this;
   }

   public ByteBuilder appendLong(long next) {
      cachedString = null;
      cachedHash = 0;
      ensureCapacity(8);
      buffer[size++] = (byte) (next >> 56);
      buffer[size++] = (byte) (next >> 48);
      buffer[size++] = (byte) (next >> 40);
      buffer[size++] = (byte) (next >> 32);
      buffer[size++] = (byte) (next >> 24);
      buffer[size++] = (byte) (next >> 16);
      buffer[size++] = (byte) (next >> 8);
      buffer[size++] = (byte) (next & 0xFF);
      return this;
   }

   /**
    * Encodes the whole sequence at once, so a surrogate pair inside it becomes one four-byte
    * character; appendBytes clears the caches.
    */
   public ByteBuilder appendText(CharSequence next) {
      return appendBytes(next.toString().getBytes(TextUtils.UTF8));
   }

   public ByteBuilder appendTextRange(CharSequence next, int start, int end) {
      next = next.subSequence(start, end);
      return appendBytes(next.toString().getBytes(TextUtils.UTF8));
   }

   /**
    * next is an int as read from a stream: -1 means end of input, and only values from 0 to 127
    * are appended, each as one byte.
    */
   public ByteBuilder appendAsciiByte(int next) throws IOException {
      if (next == -1) throw new IOException("Attempting to append EOF");
      if (next >= 0 && next <= 127) return appendByte((byte) next);
      throw new IOException("Attempting to append a value too large for byte");
   }

   /**
    * Reads the first size bytes of the current array directly instead of copying it.
    */
   public ByteArrayInputStream toInputStream() {
      return new ByteArrayInputStream(buffer, 0, size);
   }

   /**
    * Returns a copy of the internal array after trimming, so later appends and length changes
    * never alter the array the caller keeps.
    */
   public byte[] toByteArray() {
      trim();
      return buffer.clone();
   }

   public void trim() {
      if (buffer.length > size) {
         buffer = Arrays.copyOf(buffer, size);
      }
   }

   /**
    * Grows when size plus extra would reach the array length, to the larger of length plus extra
    * and double the length; e.g. length 16, size 10 and extra 8 give max(24, 32) = 32.
    */
   private void ensureCapacity(int extra) {
      if (extra > 0 && size + extra >= buffer.length) {
         int newCapacity = Math.max(buffer.length + extra, buffer.length * 2);
         buffer = Arrays.copyOf(buffer, newCapacity);
      }
   }

   /**
    * Counts the chars of the decoded text, not bytes, so é (two UTF-8 bytes) counts once; charAt
    * and subSequence index that same text.
    */
   @Override
   public int length() {
      return toString().length();
   }

   @Override
   public char charAt(int index) {
      return toString().charAt(index);
   }

   @Override
   public CharSequence subSequence(int start, int end) {
      return toString().subSequence(start, end);
   }

   /**
    * Shrinking only moves size and keeps the array; growing zero-fills the new range because an
    * earlier shrink may have left old bytes there.
    */
   public void setLength(int length) {
      if (length < size) {
         cachedString = null;
         cachedHash = 0;
         size = length;
         // We retain the allocated array
      }
      else if (length > size) {
         cachedString = null;
         cachedHash = 0;
         ensureCapacity(length - size);
         Arrays.fill(buffer, size, length, (byte) 0);
         size = length;
      }
   }
   
   public boolean isEmpty() {
      return (size == 0);
   }

   /**
    * Keeps the array for reuse and sets the cache to the empty text, so toString need not decode.
    */
   void clear() {
      size = 0;
      cachedString = "";
      cachedHash = 0;
   }

   /**
    * The new array is exactly size long; the cached text and hash carry over because the content
    * is identical.
    */
   protected ByteBuilder copy() throws CloneNotSupportedException {
      ByteBuilder c = new ByteBuilder(size);
      System.arraycopy(buffer, 0, c.buffer, 0, size);
      c.size = size;
      c.cachedString = cachedString;
      c.cachedHash = cachedHash;
      return c;
   }

   public String toString() {
      if (cachedString == null) {
         cachedString = new String(buffer, 0, size, TextUtils.UTF8);
      }
      return cachedString;
   }

   /**
    * Builders are compared byte by byte; any other CharSequence is compared by its decoded text.
    */
   public boolean equals(Object other) {
      if (other instanceof ByteBuilder) {
         ByteBuilder elseBB = (ByteBuilder) other;
         if (size != elseBB.size) return false;
         for (int i = 0; i < size; i++) {
            if (buffer[i] != elseBB.buffer[i]) return false;
         }
         return true;
      }
      else if (other instanceof CharSequence) {
         return toString().equals(other.toString());
      }
      else {
         return false;
      }
   }

   /**
    * Adds each signed byte to 31 times the running value, starting from 0; e.g. bytes 1, 2 give
    * 31*1 + 2 = 33.
    */
   public int hashCode() {
      int result = cachedHash;
      if (result == 0 && size > 0) {
         for (int i = 0; i < size; i++) {
            result = 31 * result + buffer[i];
         }
         cachedHash = result;
      }
      return result;
   }

   /**
    * Copies exactly size bytes, so later changes to this builder do not reach the returned value.
    */
   public BinaryValue toBinary() {
      byte[] b = new byte[size];
      System.arraycopy(buffer, 0, b, 0, size);
      return new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData(b, false);
   }

   protected Object clone() throws CloneNotSupportedException {
      return copy();
   }

   public Appendable append(char c) throws IOException {
      return appendChar(c);
   }

   public Appendable append(CharSequence next, int start, int end) throws IOException {
      return appendTextRange(next, start, end);
   }

   public Appendable append(CharSequence next) throws IOException {
      return appendText(next);
   }
}
