package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Checked exception of the utility layer. It carries a reason code (1000-5999) whose text is read
 * from the UtilLocal bundle through UtilLocalMessages, with the arguments put in its {0}, {1}...
 * BaseExceptions.mapException turns it into an SQLException with the reason as vendor code.
 */
public class ConversionException extends Exception {

    private static String footprint = "$Revision$";

    /**
     * Created on first use by getMessages, under the class lock.
     */
    private static UtilLocalMessages messages;

    /** Reason code of the generic error whose text is the single argument. */
    private static final int GENERIC_REASON = 1000;

    private final int reason;
    private final boolean isTransient;

    public ConversionException(int reason) {
        this(reason, false, (String[]) null);
    }

    public ConversionException(int reason, String arg) {
        this(reason, false, new String[] { arg });
    }

    public ConversionException(int reason, String[] args) {
        this(reason, false, args);
    }

    /** The error of the reason with the given argument, caused by the given exception if any. */
    public ConversionException(Exception cause, int reason, String arg) {
        // initCause is allowed here because no cause was passed to the superclass. A null cause
        // leaves the cause unset.
        this(reason, arg);
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * @param isTransient true if the failure is a lost connection that a retry may get past.
     */
    public ConversionException(int reason, boolean isTransient) {
        this(reason, isTransient, (String[]) null);
    }

    private ConversionException(int reason, boolean isTransient, String[] args) {
        // The text is resolved once, at construction, so the bundle is read then.
        super(getMessageText(reason, args));
        this.reason = reason;
        this.isTransient = isTransient;
    }

    public int getReason() {
        return reason;
    }

    public boolean isTransient() {
        return isTransient;
    }

    /** An IOException with this exception's text and this exception as its cause. */
    public IOException toIOException() {
        return new IOException(getMessage(), this);
    }

    /** A generic conversion error with the given text. */
    public static ConversionException create(String message) {
        return new ConversionException(GENERIC_REASON, message);
    }

    public static ConversionException fromMessage(String message) {
        return create(message);
    }

    public static ConversionException wrap(String message) {
        return create(message);
    }

    public static String formatMessage(int reason, String arg) {
        return getMessageText(reason, arg);
    }

    public static String getMessageText(int reason, String arg) {
        return getMessageText(reason, arg == null ? null : new String[] { arg });
    }

    /**
     * Text of a reason code with its arguments; a code missing from the bundle gives a text that
     * names the code and the arguments.
     */
    public static String getMessageText(int reason, String[] args) {
        String text;
        try {
            text = getMessages().getString(reason, args);
        } catch (MissingResourceException e) {
            StringBuilder sb = new StringBuilder("Error ").append(reason);
            if (args != null)
                for (int i = 0; i < args.length; i++)
                    sb.append(i == 0 ? ": " : ", ").append(args[i]);
            return sb.toString();
        }
        // Without arguments the text is returned as is, so its quotes and braces are never read as
        // MessageFormat syntax.
        if (args == null || args.length == 0)
            return text;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = args[i] == null ? "" : args[i];
        // Quotes are doubled so an apostrophe, as in "can't", prints literally instead of opening
        // a MessageFormat quoted section. {0}, {1}... are still filled.
        return MessageFormat.format(text.replace("'", "''"), values);
    }

    private static synchronized UtilLocalMessages getMessages() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (messages == null) {
            messages = new UtilLocalMessages();
            messages.setResourceBundle(ResourceBundle.getBundle("com.ibm.fluidquery.googlebigqueryutil.UtilLocal"));
        }
        return messages;
    }
}
