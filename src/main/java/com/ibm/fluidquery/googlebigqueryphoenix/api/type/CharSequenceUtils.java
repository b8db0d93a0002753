/*
 * Converts any CharSequence into a char array. The common string and builder types are copied
 * directly, and every other sequence is copied through a buffer.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import java.nio.CharBuffer;

/**
 * Some common operations on instances of CharSequence
 *
 */
public class CharSequenceUtils {

    private CharSequenceUtils() {
    }

    public static char[] toCharArray(CharSequence seq) {
        if (seq instanceof String) {
            return ((String) seq).toCharArray();
        } else if (seq instanceof EncryptedValue) {
            return ((EncryptedValue) seq).toCharArray();
        } else if (seq instanceof StringBuilder) {
            char chars[] = new char[seq.length()];
            ((StringBuilder) seq).getChars(0, chars.length, chars, 0);
            return chars;
        } else if (seq instanceof StringBuffer) {
            char chars[] = new char[seq.length()];
            ((StringBuffer) seq).getChars(0, chars.length, chars, 0);
            return chars;
        } else {
            // Any other sequence is read through a CharBuffer wrapped around it. Because the array
            // length equals the sequence length, get fills the whole array from the buffer's
            // start.
            CharBuffer buf = CharBuffer.wrap(seq);
            if (buf.hasArray()) return buf.array();
            char chars[] = new char[seq.length()];
            buf.get(chars);
            return chars;
        }
    }
}
