package com.ibm.fluidquery.googlebigqueryphoenix.sql.error;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

import java.util.ResourceBundle;

/**
 * Builds the engine's errors from their codes. The texts come from the bundle
 * {@code sql/resources/sql-state-messages}, and for the codes it lacks from that of HSQLDB, whose
 * errors the engine passes on with their own codes: each entry maps a code to the SQL state, a
 * space and the message, whose {@code $$} markers take the arguments in order.
 */
public abstract class ErrorFactory
{
    private static final String[] BUNDLES = {
            "com.ibm.fluidquery.googlebigqueryphoenix.sql.resources.sql-state-messages",
            "org.hsqldb.resources.sql-state-messages"};

    /** Code of an internal error: a state the engine does not expect. */
    public static final int GENERAL_ERROR = 201;

    /**
     * Loaded on first use, under the class lock.
     */
    private static ResourceBundle[] messages;

    private static synchronized String template(int code) {
        if (messages == null) {
            messages = new ResourceBundle[BUNDLES.length];
            for (int i = 0; i < BUNDLES.length; i++) {
                messages[i] = ResourceBundle.getBundle(BUNDLES[i]);
            }
        }
        for (int i = 0; i < messages.length; i++) {
            // HSQLDB's bundle writes codes of fewer than four digits with leading zeros
            String key = i == 0 ? Integer.toString(code) : String.format("%04d", Integer.valueOf(code));
            if (messages[i].containsKey(key)) {
                String text = messages[i].getString(key);
                // Only entries of the form "42501 some text" count. Others are skipped, and the
                // next bundle is tried.
                if (text.matches("[A-Z0-9]{5} .*")) {
                    return text;
                }
            }
        }
        // an unknown code has the general state, with the arguments as the text
        return "HY000 $$";
    }

    /**
     * The state and text of an error: five characters of SQL state, a space, and the message
     * with the arguments put in place of the {@code $$} markers; arguments left over are appended.
     *
     * @param code the error code
     * @param sub a second code whose text is used instead when it is 11 or more, or 0
     * @param args the arguments, or null
     */
    public static String formatMessage(int code, int sub, Object[] args) {
        // A sub of 10 or less is ignored, and the code picks the text.
        String text = template(sub < 11 ? code : sub);
        StringBuilder message = new StringBuilder(text.length() + 32);
        int from = 0;
        int a = 0;
        for (int at = text.indexOf("$$"); at >= 0; at = text.indexOf("$$", from)) {
            message.append(text, from, at);
            // A marker with no argument left becomes empty.
            message.append(args != null && a < args.length ? String.valueOf(args[a++]) : "");
            from = at + 2;
        }
        message.append(text, from, text.length());
        if (args != null) {
            // With template "HY000 $$" and arguments a and b, the result is "HY000 a, b".
            for (; a < args.length; a++) {
                message.append(a == 0 && from == text.length() ? " " : ", ").append(args[a]);
            }
        }
        return message.toString();
    }

    /** The message of an error code, with no arguments. */
    public static String getMessage(int code) {
        // Drops the five-character state and the space after it.
        return formatMessage(code, 0, null).substring(6);
    }

    /** The SQL state of an error code. */
    public static String stateOf(int code) {
        return template(code).substring(0, 5);
    }

    public static ProtocolException create(int code) {
        return create(null, code, 0, null);
    }

    public static ProtocolException create(int code, String arg) {
        return create(null, code, 0, new Object[] {arg});
    }

    public static ProtocolException create(int code, Object[] args) {
        return create(null, code, 0, args);
    }

    /**
     * @param cause the error that caused this one, or null
     * @param code the error code
     * @param sub a second code whose text is used when it is 11 or more, or 0
     * @param args the arguments, or null
     */
    public static ProtocolException create(Throwable cause, int code, int sub, Object[] args) {
        // With no arguments, the cause's message fills the first marker.
        if ((args == null || args.length == 0) && cause != null) {
            args = new Object[] {cause.getMessage()};
        }
        String message = formatMessage(code, sub, args);
        // The code reported is sub whenever sub chose the text.
        return new ProtocolException(cause, message.substring(6), message.substring(0, 5),
                sub < 11 ? code : sub);
    }

    /** The error of a code, for results that carry an error instead of throwing it. */
    public static ProtocolException fromCode(int code) {
        return create(code);
    }

    /** Throws the error of the code; the argument names what failed. */
    public static void raise(int code, String arg) {
        throw create(code, arg);
    }
}
