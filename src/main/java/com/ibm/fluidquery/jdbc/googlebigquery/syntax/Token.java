/*
 * Holds one lexical token: its category, its numeric code (0 is treated as none), its text, and
 * flags for raw, bytes and quoted forms. StatementClassifier reads these package fields directly.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

public class Token {

    TokenKind kind;
    int code;
    String text;

    boolean raw;
    boolean bytes;
    boolean quoted;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (kind != null) {
            result.append(kind.name());
        }
        if (code != 0) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(code);
        }
        if (text != null) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append('\u00ab').append(text).append('\u00bb');
        }

        if (raw || bytes || quoted) {
            result.append(' ');
        }
        if (raw) {
            result.append('r');
        }
        if (bytes) {
            result.append('b');
        }
        if (quoted) {
            result.append('q');
        }

        if (result.length() == 0) {
            return super.toString();
        }

        return result.toString();
    }
}
