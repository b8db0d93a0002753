package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Secret text held as characters, so that it can be written where text is expected without being
 * kept as a String first.
 */
public final class EncryptedValue implements CharSequence {

    private final char[] chars;

    /**
     * Keeps the given array, so clearing it in the caller clears this value too.
     */
    public EncryptedValue(char[] chars) {
        this.chars = chars;
    }

    public char[] toCharArray() {
        // A copy, so the caller may wipe it without changing this value.
        return chars.clone();
    }

    @Override
    public int length() {
        return chars.length;
    }

    @Override
    public char charAt(int index) {
        return chars[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Builds a String, which cannot be wiped afterwards; toString does the same.
        return new String(chars, start, end - start);
    }

    @Override
    public String toString() {
        return new String(chars);
    }
}
