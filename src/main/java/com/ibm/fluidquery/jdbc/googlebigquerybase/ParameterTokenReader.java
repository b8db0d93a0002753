package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 *
 * Uses the EscapeParser family of classes, but maintains
 * its own state information.
 * This class requires nextKey() to be called before any calls
 * to getKey().
 */
public class ParameterTokenReader extends EscapeParser {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    private ParseNode head;

    private ParseNode cursor;

    private ParseNode lookahead;

    private int currentType;

    public static final int TYPE_SEPARATOR = 1036;

    public static final int TYPE_NAME = 1037;

    public static final int TYPE_VALUE = 1035;

    private ParseNode nameToken = null;

    private ParseNode valueToken = null;

    private boolean firstPending = true;

    private boolean firstValuePending = true;

    /**
     * Skips the first two siblings after the first child. The list is assumed to have at least
     * three children.
     */
    public ParameterTokenReader(ParseNode head, BaseExceptions exc) {
        super(head, exc);
        this.head = head.getFirstChild();
        this.head = this.head.getNext();
        this.head = this.head.getNext();
    }

    /**
     * If there is a subsequent field name this method loads it and advances
     * the pointer and prepares to return it on the next call to getKey().
     * The type is stored in the currentType field.
     *
     * @return True if there is another key, false otherwise
     */
    public boolean nextKey() {

        boolean result = true;

        // On the first call, the cursor descends through nested separator, name and value nodes to
        // reach the first key.
        if (firstPending) {
            cursor = head;

            while (isSeparatorType(cursor.type)) {
                cursor = cursor.getFirstChild();
                cursor = cursor.getNext();
                cursor = cursor.getNext();
            }

            firstPending = false;
        }

        // shift to first lexeme
        cursor = cursor.getNext();

        // A closing brace means the key list has ended. The type is then set to 1016 and the name
        // is cleared.
        if (cursor.value.equals("}")) { //$NON-NLS-1$
            result = false;
        }

        if (result) {
            nameToken = cursor.getNext();

            // The type reported is the type of the lexeme's parent node, not the type of the
            // lexeme.
            cursor = cursor.getParent();

            currentType = cursor.type;
        } else {
            nameToken = null;
            currentType = 1016;
            result = false;
        }

        return result;
    }

    /**
     * Will return true if there is a subsequent value token. The "token"
     * lookahead approach is used.
     *
     * @return True if there is an additional token, false otherwise.
     */
    public boolean nextValue() {

        boolean result = true;

        if (firstValuePending) {
            lookahead = head;

            currentType = lookahead.type;

            lookahead = lookahead.getFirstChild();
            valueToken = lookahead;

            firstValuePending = false;
        } else {

            // Advances by two siblings to step over the separator between values.
            lookahead = lookahead.getNext();

            lookahead = lookahead.getNext();

            // If the type matches none of the branches, valueToken keeps the previous value but
            // the method still returns true.
            if (lookahead.type == 1023) {
                valueToken = lookahead;
            } else if (isSeparatorType(lookahead.type)) {
                // this is a set of tokens
                lookahead = lookahead.getFirstChild();
                valueToken = lookahead;

            } else if (lookahead.type == 1038) {
                // this is the end of everything
                result = false;

                // set to null so that we don't use it if they call getValue()
                valueToken = null;
            }

        }

        return result;
    }

    private boolean isSeparatorType(int type) {
        return (TYPE_VALUE == type || TYPE_SEPARATOR == type || TYPE_NAME == type);
    }

    /**
     * Returns the key that nextKey() set from within the tokens.
     * @return key
     */
    public String getKey() {

        if (nameToken == null) {
            return null;
        }

        // A rendering failure is swallowed, and null is returned.
        try {
            return sqlWriter.generate(nameToken, false, exceptions);
        } catch (SQLException se) {
        }
        return null;
    }

    /**
     * Gets the type of the current token
     * @return the type
     */
    public int getType() {
        return currentType;
    }

    /**
     * Returns the value set by nextValue(). You need to test the return
     * value of nextValue() to determine if the pointer was advanced.
     *
     * @return the value
     */

    public String getValue() {

        // Throws if nextValue() has returned false, because valueToken is then null.
        ParseNode lexemeParent = valueToken.getFirstChild();

        try {
            return sqlWriter.generate(lexemeParent, false, exceptions);
        } catch (SQLException se) {
        }

        return null;
    }

    public String getTrailingValue() {

        // Returns null when the value node has only one child.
        ParseNode lexemeParent = valueToken.getFirstChild().getNext();

        if (lexemeParent == null) {
            return null;
        }

        try {
            return sqlWriter.generate(lexemeParent, false, exceptions);
        } catch (SQLException se) {
        }

        return null;
    }
}
