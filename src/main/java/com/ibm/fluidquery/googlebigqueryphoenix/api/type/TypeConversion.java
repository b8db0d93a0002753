package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Lenient conversions of option text.
 */
public final class TypeConversion {

    private TypeConversion() {
    }

    /**
     * The decimal value of the text, or -1 when it is not a number.
     */
    public static int toInt(String text) {
        try {
            // Null, blank and out-of-range text all give -1; so does the text "-1", and callers
            // cannot tell these apart.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }
}
