package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Splits SQL text into tokens for SqlParser and the statement scans of BaseConnection. The
 * token type codes are: 1 comma, 2 comment, 3 sign (+ or -), 4 quoted identifier, 5 period,
 * 6 end of text, 7 number, 8 parameter marker (?), 9 word, 10 and 12 the escape braces { and },
 * 11 and 13 parentheses, 14 string literal, 15 statement separator (;), 16 any other character,
 * 17 white space, 18 colon. A token's value is its text as written; position is the offset of
 * the next token and may be set back to re-read.
 */
public class CharClassifier
{
    private static String footprint = "$Revision$";

    public int position;

    /** Set off by SqlParser while it copies an escape it does not translate. */
    public boolean processEscapes = true;

    private String text;
    private char quote;
    private char identifierQuote;

    public void initialize(String text, char quote, char identifierQuote)
    {
        this.text = text;
        this.quote = quote;
        this.identifierQuote = identifierQuote;
        // Starting new input resets the scan to the first character.
        this.position = 0;
    }

    public void setInput(String text, char quote, char identifierQuote)
    {
        initialize(text, quote, identifierQuote);
    }

    public String getText()
    {
        return text;
    }

    public static boolean isWhitespace(char c)
    {
        return Character.isWhitespace(c);
    }

    public static boolean isIdentifierStart(char c)
    {
        // Identifiers can also start with _, $, # or @. A digit only counts after the first
        // character.
        return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    static boolean isIdentifierPart(char c)
    {
        return isIdentifierStart(c) || Character.isDigit(c);
    }

    public Token nextToken()
    {
        Token token = new Token();
        int length = text.length();
        int start = position;
        // Once the scan is at the end, each call returns a type 6 token with an empty value, and
        // position stays where it is.
        if (start >= length) {
            token.type = 6;
            token.value = "";
            return token;
        }
        char c = text.charAt(start);
        int end = start + 1;
        if (isWhitespace(c)) {
            while (end < length && isWhitespace(text.charAt(end)))
                end++;
            token.type = 17;
        } else if (c == '-' && end < length && text.charAt(end) == '-') {
            while (end < length && text.charAt(end) != '\n')
                end++;
            token.type = 2;
        } else if (c == '/' && end < length && text.charAt(end) == '*') {
            int close = text.indexOf("*/", end + 1);
            end = (close < 0) ? length : close + 2;
            token.type = 2;
        } else if (c == quote || c == identifierQuote) {
            // A doubled quote stands for the quote itself; an unclosed one runs to the end.
            while (end < length) {
                if (text.charAt(end) == c) {
                    // A doubled quote stays inside the token. For example, 'it''s' is a single
                    // string token.
                    if (end + 1 < length && text.charAt(end + 1) == c) {
                        end += 2;
                        continue;
                    }
                    end++;
                    break;
                }
                end++;
            }
            // When quote and identifierQuote are the same character, the token is a string literal
            // (type 14).
            token.type = (c == quote) ? 14 : 4;
        } else if (Character.isDigit(c) || (c == '.' && end < length && Character.isDigit(text.charAt(end)))) {
            while (end < length && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'))
                end++;
            // The exponent is only taken when a digit follows it. "2E-3" is one number, while "1e"
            // reads as the number "1" followed by the word "e".
            if (end < length && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
                int exponent = end + 1;
                if (exponent < length && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-'))
                    exponent++;
                if (exponent < length && Character.isDigit(text.charAt(exponent))) {
                    end = exponent;
                    while (end < length && Character.isDigit(text.charAt(end)))
                        end++;
                }
            }
            token.type = 7;
        } else if (isIdentifierStart(c)) {
            // "1abc" is read as the number "1" followed by the word "abc".
            while (end < length && isIdentifierPart(text.charAt(end)))
                end++;
            token.type = 9;
        } else {
            switch (c) {
            case ',': token.type = 1; break;
            case '+':
            // A single - is a sign, because "--" was taken as a comment above. "-5" is read as a
            // sign followed by the number 5.
            case '-': token.type = 3; break;
            // A lone period reaches this point only when no digit follows it.
            case '.': token.type = 5; break;
            case '?': token.type = 8; break;
            case '{': token.type = 10; break;
            case '(': token.type = 11; break;
            case '}': token.type = 12; break;
            case ')': token.type = 13; break;
            case ';': token.type = 15; break;
            case ':': token.type = 18; break;
            default: token.type = 16; break;
            }
        }
        token.value = text.substring(start, end);
        // The next call starts right after this token. A caller can set position back to read the
        // same tokens again.
        position = end;
        return token;
    }
}
