package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Reading and showing single characters: a character setting is either the character itself or
 * a \\uXXXX escape; unprintable characters are shown as \\uXXXX.
 */
public final class CharacterParser {

    private CharacterParser() {
    }

    /**
     * The character the text stands for: one character, or an escape \\uXXXX; Character.MAX_VALUE
     * when the text is neither.
     */
    public static Character parseCharacter(String text) {
        // Null text stays null, unlike other unreadable text.
        if (text == null) {
            return null;
        }
        if (text.length() == 1) {
            return text.charAt(0);
        }
        if (text.length() == 6 && (text.startsWith("\\u") || text.startsWith("\\U"))) {
            try {
                return (char) Integer.parseInt(text.substring(2), 16);
            } catch (NumberFormatException e) {
                return Character.MAX_VALUE;
            }
        }
        return Character.MAX_VALUE;
    }

    /**
     * The character as it may be printed: itself when printable ASCII, else its \\uXXXX escape.
     */
    public static String toPrintable(char c) {
        if (c >= ' ' && c < 127) {
            return String.valueOf(c);
        }
        return String.format("\\u%04X", (int) c);
    }

    /**
     * The character for an error message: quoted when printable, e.g. 'g', else its escape.
     */
    public static String describeChar(char c) {
        return c >= ' ' && c < 127 ? "'" + c + "'" : toPrintable(c);
    }

    /**
     * True for a character allowed in XML 1.0 text: tab, line feed, carriage return, and the
     * ranges 0x20-0xD7FF and 0xE000-0xFFFD.
     */
    public static boolean isXmlChar(char c) {
        // Surrogate code units 0xD800 to 0xDFFF and 0xFFFE and 0xFFFF give false.
        return c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD);
    }
}
