package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.inyo.util.InyoConstants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A class that extends Exception.
 * 
 */
public class ExtendedException extends Exception
{
    private static final String copyright =
            "Acme Confidential OCO Source Materials" +
            " \u00A9 Copyright Acme Inc. 2006, 2012.  " +
            " US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Acme Inc.";

    private static final long serialVersionUID = -7617243608521150152L;
 
    private static final String EndLine = System.getProperty("line.separator");
    private static final String DefaultIndentation = "   ";
    
    private enum IndentationType {
        Console(ExtendedException.EndLine, "   "),
        Html("<br>" + ExtendedException.EndLine, "&nbsp;&nbsp;&nbsp;"); //non-breaking space in HTML.
		
		private final String indentUnit;
		private final String lineSeparator;
        
        IndentationType(String lineSeparator, String indentUnit) {
			this.lineSeparator = lineSeparator;
			this.indentUnit = indentUnit;			
		}
        
        public String lineSeparator() {
        	return lineSeparator;
        }
        
        public String getIndentUnit() {
        	return indentUnit;
        }
    }

    private static final Message CAUSES_OF_PROBLEM = new Message("A1741I.nested.exceptions"); //$NON-NLS-1$
    private static final String CAUSES_OF_PROBLEM_FALL_BACK = "Causes of the problem:"; //$NON-NLS-1$

    protected Message message = null;

    /**
    * Constructor.
    * 
    * @param messageIn A message object describing the exception.
    */
    public ExtendedException(Message messageIn)
    {
        // A null message falls back to the external-error key for the Throwable text, and new
        // Message(null) copies nothing, so the extended message keeps the default key with no
        // arguments.
        super((null == messageIn) ? Message.EXTERNAL_ERROR_MESSAGE : messageIn.getKey());
        // The message is copied, so later changes to the caller's Message do not reach this
        // exception, and the reverse.
        message = new Message(messageIn);
    }

    /**
    * Accessor for the extended message object associated with this exception.
    * 
    * @return The extended message object associated with this exception.
    */
    public Message getExtendedMessage()
    {
        return message;
    }

    /**
    * Constructor.
    * 
    * @param messageIn A message object describing the exception.
    * @param cause A Throwable object responsible for causing this Exception to be thrown.
    */
    public ExtendedException(Message messageIn, Throwable cause)
    {
        // Same null handling as the one-argument constructor; the cause is passed to the
        // superclass so getCause() walks it.
        super((null == messageIn) ? Message.EXTERNAL_ERROR_MESSAGE : messageIn.getKey(), cause);
        message = new Message(messageIn);
    }

    /**
    * Constructor.
    * 
    * @param messageStr A string describing the exception.
    */
    public ExtendedException(String messageStr)
    {
        // The free text becomes the only argument of the external-error message, so it shows up
        // wherever that message's text has a placeholder for it.
        this (new Message(Message.EXTERNAL_ERROR_MESSAGE, messageStr));
    }

    /**
    * Constructor.
    * 
    * @param cause A Throwable object responsible for causing this Exception to be thrown.
    */
    public ExtendedException(Throwable cause)
    {
        // A null cause gives an empty-string message and a null cause, never an exception here.
        this ((null == cause) ? "" : cause.toString(), //$NON-NLS-1$
            cause);
    }

    /**
    * Constructor.
    *
    * @param messageStr A string describing the exception.
    * @param cause A Throwable object responsible for causing this Exception to be thrown.
    */
    public ExtendedException(String messageStr, Throwable cause)
    {
        this (new Message(Message.EXTERNAL_ERROR_MESSAGE, messageStr), cause);
    }

    /**
    * Constructor.
    *
    * @param key The command key to use.
    * @param messageStr A string describing the exception.
    * @param cause A Throwable object responsible for causing this Exception to be thrown.
    */
    public ExtendedException(String key, String messageStr, Throwable cause)
    {
        this (new Message(key, messageStr), cause);
    }

    /**
    * Accessor for a clone of the message up to this exception, but not through any possible causes.
    * It is not localized.  See getText() for localization capabilities.
    * 
    * @return A Message object describing the exception. The text is not local to the user's locale. 
    * The caller should use getText to do this.
    */
    public Message getNonLocalizedMessage()
    {
        // Returns a copy: callers may change the result without altering this exception's message.
        return new Message(message);
    }

    /**
    * Sets the message of this exception from the given message.
    * 
    * @param msg The message whose data is to be used.
    */
    public void setNonLocalizedMessage(Message msg)
    {
        // setMessage overwrites the key and type but appends the arguments to those already held,
        // so calling this on a message that has arguments keeps the old ones in front. A null msg
        // leaves everything unchanged.
        message.setMessage(msg);
    }

    /**
     * Accessor for the message tied to this exception and any 
     * possible causes formatted to the log locale.
     *
    * @return A string containing text describing the state of the 
    * processing that encountered the problem. The text is 
    * limited in scope to this exception.
     */
    public String getFormattedText()
    {
        // Formats with the log locale and with no stack trace.
        return getFormattedText(InyoConstants.LOG_LOCALE, false);
    }

    /**
     * Accessor for the message tied to this exception and any 
     * possible causes formatted to the given locale.
     *
    * @return A string containing text describing the state of the 
    * processing that encountered the problem. The text is 
    * limited in scope to this exception.
     */
    public String getFormattedText(Locale locale)
    {
        return getFormattedText(locale, false);
    }

    /**
     * Accessor for the message tied to this exception and any 
     * possible causes formatted to the log locale.
     *
     * @return A string containing text describing the state of the 
     * processing that encountered the problem. The text is 
     * limited in scope to this exception.
     */
    public String getFormattedText(boolean printOriginalCauseStackTrace)
    {
        // A null locale is replaced by the log locale in the overload that follows.
        return getFormattedText(printOriginalCauseStackTrace, null);
    }

    /**
     * Formats the whole cause chain with display keys in console layout; the stack trace, if asked
     * for, is only that of the innermost cause.
     */
    public String getFormattedText(boolean printOriginalCauseStackTrace, Locale locale)
    {
    	locale = (locale == null)
    			? InyoConstants.LOG_LOCALE
    			: locale;
        StringBuilder toAppend = new StringBuilder();

        appendFormattedText(toAppend, this, locale, false, true, IndentationType.Console, printOriginalCauseStackTrace);
        return toAppend.toString();        
    }
    
    /**
     * Static method to take a throwable and generate text
     * formatted to the log locale.
     *
     * @return - A string containing text describing the state of the 
     * processing that encountered the problem. The text is 
     * limited in scope to this exception.
    */
    public static String getFormattedText(Throwable e)
    {
        // The static form prints the innermost cause's stack trace by default, unlike the instance
        // form without arguments.
        return getFormattedText(e, true, null);
    }
    
    public static String getFormattedText(Throwable e, boolean printOriginalCauseStackTrace)
    {
        return getFormattedText(e, printOriginalCauseStackTrace, null);
    }
  
    public static String getFormattedText(Throwable e, boolean printOriginalCauseStackTrace, Locale locale)
    {
    	locale = (locale == null)
    			? InyoConstants.LOG_LOCALE
    			: locale;
        StringBuilder toAppend = new StringBuilder();
        appendFormattedText(toAppend, e, locale, false, true, IndentationType.Console, printOriginalCauseStackTrace);
        return toAppend.toString();        
    }

    /**
    * Accessor for the the message tied to this exception and possibly
    * also any causes. The text is limited in scope to this exception.
    *
    * @return A string containing text describing the state of the 
    * processing that encountered the problem. The text is 
    * limited in scope to this exception.
    */
    public String getFormattedText(Locale locale, boolean printStackTrace)
    {
        StringBuilder toAppend = new StringBuilder();
        // This path includes display keys and console layout and passes printStackTrace through;
        // here the locale is not defaulted, and a null locale makes Message.getFormattedText start
        // from the JVM default locale.
        appendFormattedText(toAppend, this, locale, printStackTrace);
        return toAppend.toString();
    }

    /**
    * Accessor for the the message tied to this exception and possibly
    * also any causes. The text is limited in scope to this exception.
    * It is formatted in HTML.
    *
    * @return A string containing text describing the state of the 
    * processing that encountered the problem. The text is 
    * limited in scope to this exception and formatted in HTML.
    */
    public String getHTMLFormattedText(Locale locale, boolean printStackTrace)
    {
        StringBuilder toAppend = new StringBuilder();
        // HTML layout ends each line with a <br> and indents with non-breaking spaces so the
        // nesting survives rendering.
        appendFormattedText(toAppend, this, locale, printStackTrace, true, IndentationType.Html, false);
        return toAppend.toString();
    }

    /**
    * Determines if this exception was caused by an exception of the 
    * class type. All causes of this exception are considered.
    * 
    * @param causeClass The class of exception for which to search.
    * 
    * @return A boolean indicating if any cause of this exception is
    * a Throwable of exactly the given class.
    */
    public boolean isACause(Class<?> causeClass)
    {
        if (null == causeClass)
        {
            return false;
        }

        // Starts from getCause(), so this exception's own class never counts. The match is on the
        // exact class; subclasses do not match.
        for (Throwable currentCause = this.getCause(); null != currentCause; currentCause = currentCause.getCause())
        {
            if (currentCause.getClass().equals(causeClass))
            {
                return true;
            }
        }

        return false;
    }

    /**
    * Determines if this exception was caused by an exception with the 
    * given message key. All causes of this exception are considered. 
    * 
    * @param msgKey The key that internally identifies the message. This is 
    *        not to be confused with the display key.
    * 
    * @return A boolean indicating if any cause of this exception is an
    * ExtendedException whose message has the given key.
    */
    public boolean isACause(String msgKey)
    {
        if (null == msgKey)
        {
            return false;
        }

        for (Throwable currentCause = this.getCause(); null != currentCause; currentCause = currentCause.getCause())
        {
            // Only ExtendedException causes carry a key, so other Throwables in the chain are
            // passed over.
            if (currentCause instanceof ExtendedException)
            {
                ExtendedException ee = (ExtendedException)currentCause;
                // getNonLocalizedMessage returns a copy; only its key is read here.
                if (ee.getNonLocalizedMessage().getKey().equals(msgKey))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
    * Returns an ArrayList of Message objects of this and all 
    * subclassed thrown objects. The order in which the objects are placed
    * may be significantly significant. The earliest messages 
    * correspond to indices towards the beginning of the list and
    * latest messages towards the end of the list. The results can
    * be non-symmetrical to the order of the nesting of the exceptions
    * associated to the messages.
    *
    *@return An ArrayList of Message objects of this and all 
    * subclassed thrown objects. The order in which the objects are placed
    * may be significantly significant.
    */
    public ArrayList<Message> getChainedMessages()
    {
        ArrayList<Message> messages = new ArrayList<Message>();
        // The first entry is this exception's own Message object, not a copy, so changes made to
        // the list entry reach this exception.
        messages.add(message);
        for( Throwable thrown = getCause(); null != thrown; thrown = thrown.getCause())
        {
            ExtendedException ee = null;
            if (!(thrown instanceof ExtendedException))
            {
                // A plain Throwable is wrapped so its toString text becomes an external-error
                // message; the copied cause keeps the walk going.
                ee = new ExtendedException(thrown.toString());
                ee.setStackTrace(thrown.getStackTrace());
                ee.initCause(thrown.getCause());
                // The loop variable is replaced by the wrapper, so the next step reads the
                // wrapper's cause, which initCause set to the original's cause.
                thrown = ee;
            }
            else
            {
                ee = (ExtendedException)thrown;
            }
            messages.add(ee.message);
        }

        return messages;
    }

    /**
    * Appends the formatted message tied to this exception and all possible 
    * (text formatted and non text formatted) causes.
    *
    * @param toAppend The formatted text to append to for this 
    * exception and all possible (text formatted and non text formatted) causes.
    * @param thrown The throwable whose messages are to be appended.
    * @param locale The locale to use for formatting
    * @param printStackTrace Flag to print the stack trace.
    */
    public static void appendFormattedText(StringBuffer toAppend,
        Throwable thrown,
        Locale locale,
        boolean printStackTrace)
    {
        // Builds into a StringBuilder first and then copies the result into the StringBuffer in
        // one append.
        StringBuilder toAppendBuffer = new StringBuilder();
        appendFormattedText(toAppendBuffer, thrown, locale, printStackTrace);
        toAppend.append(toAppendBuffer);
    }
    
    /**
    * Appends the formatted message tied to this exception and all possible 
    * (text formatted and non text formatted) causes.
    *
    * @param toAppend The formatted text to append to for this 
    * exception and all possible (text formatted and non text formatted) causes.
    * @param thrown The throwable whose messages are to be appended.
    * @param locale The locale to use for formatting
    * @param printStackTrace Flag to print the stack trace.
    */
    public static void appendFormattedText(StringBuilder toAppend,
        Throwable thrown,
        Locale locale,
        boolean printStackTrace)
    {
        appendFormattedText(toAppend, thrown, locale, printStackTrace, true);
    }

    /**
    * Appends the formatted message tied to this exception and all possible 
    * (text formatted and non text formatted) causes.
    *
    * @param toAppend The formatted text to append to for this 
    * exception and all possible (text formatted and non text formatted) causes.
    * @param thrown The throwable whose messages are to be appended.
    * @param locale The locale to use for formatting
    * @param printStackTrace Flag to print the stack trace.
    * @param withDisplayKey Flag to indicate if the display key should be included
    * in the output.  Setting this to true displays the display key along with the
    * message text.  false indicates that it should not be displayed.
    */
    public static void appendFormattedText(StringBuilder toAppend,
            Throwable thrown,
            Locale locale,
            boolean printStackTrace,
            boolean withDisplayKey)
    {
    	// Public callers always get console layout and never the innermost-cause trace on its own.
    	appendFormattedText(toAppend, thrown, locale, printStackTrace, withDisplayKey, IndentationType.Console, false);
    }

    /**
     * Walks the cause chain of the given throwable and appends the message of
     * each entry, indenting the causes below a "causes of the problem" heading.
     */
    private static void appendFormattedText(StringBuilder toAppend,
    		Throwable thrown,
    		Locale locale,
    		boolean printStackTrace,
    		boolean withDisplayKey,
    		IndentationType indenType,
    		boolean printOriginalCauseStackTrace)
    {
        // printedCausedBy turns true once the heading has been written; after that, stack trace
        // lines get a second indent unit.
        boolean printedCausedBy = false;
        Throwable lastThrown = null;

        while (null != thrown)
        {
            lastThrown = thrown;
            ExtendedException ee = null;
            if (!(thrown instanceof ExtendedException))
            {
                // Non-ExtendedException entries are wrapped for formatting only. The wrapper's
                // cause is the original's cause, so the walk is the same as the real chain.
                ee = new ExtendedException(thrown.toString());
                ee.setStackTrace(thrown.getStackTrace());
                ee.initCause(thrown.getCause());
            }
            else
            {
                ee = (ExtendedException)thrown;
            }

            if (withDisplayKey)
            {
                // With a display key the text reads like "IQQG0020E text"; without it, only the
                // formatted text is written.
                toAppend.append(ee.message.getFormattedTextWithDisplayKey(locale));
            }
            else
            {
                toAppend.append(ee.message.getFormattedText(locale));
            }
            if (printStackTrace)
            {
                // Each entry's trace is written just after its own text. The heading has not yet
                // been printed for the top entry, so its trace is indented once and traces of
                // later entries twice.
                appendStackTrace(toAppend, ee, indenType, printedCausedBy);
            }
            thrown = ee.getCause();
            if (thrown != null)
            {
                // The heading is written once, before the first cause only; every later cause just
                // starts a new, indented line.
                if (!printedCausedBy)
                {
                    printedCausedBy = true;
                    String causedByText = null;
                    causedByText = CAUSES_OF_PROBLEM.getFormattedText(locale);
                    // If the heading message cannot be formatted at all, the English fallback text
                    // is used so the heading is never missing.
                    if (null == causedByText)
                    {
                        causedByText = CAUSES_OF_PROBLEM_FALL_BACK;
                    }

                    toAppend.append(indenType.lineSeparator);
                    toAppend.append(causedByText);
                }
                toAppend.append(indenType.lineSeparator);
                // Only one indent unit is written before each cause, so all causes line up at the
                // same depth whatever their nesting.
                toAppend.append(indenType.indentUnit);
            }
        }
        
        // The innermost trace is only written here when full traces were not requested, so it is
        // not written twice.
        if (printOriginalCauseStackTrace && lastThrown != null && !printStackTrace) {
        	appendStackTrace(toAppend, lastThrown, indenType, printedCausedBy);
        }
    }

    /**
     * Appends the stack trace of the given throwable to the given builder.
     * 
     * @param toAppend The builder to append to.
     * @param t the throwable whose stack trace to be printed.
     * @param printCausedBy boolean to indicate whether caused by lines should be indented.
     */
    private static void appendStackTrace(StringBuilder toAppend, Throwable t, IndentationType indenType, boolean printCausedBy)
    {
		// Each frame goes on its own line, indented once, or twice when printCausedBy is set. An
		// empty trace writes nothing.
		StackTraceElement[] stes = t.getStackTrace();
	
	    for(int i =0; i < stes.length; i++)
	    {
	        toAppend.append(indenType.lineSeparator);
	        toAppend.append(indenType.indentUnit);
	        if (printCausedBy)
	        {
	            toAppend.append(indenType.indentUnit); 
	        }
	
	        toAppend.append(stes[i]);
	    } 
    }
    
    /**
     * Appends the stack trace of the given throwable to the given builder.
     * 
     * @param toAppend The builder to append to.
     * @param t the throwable whose stack trace to be printed.
     * @param printCausedBy boolean to indicate whether caused by lines should be indented.
     */
    public static void appendStackTrace(StringBuilder toAppend, Throwable t, boolean printCausedBy)
    {
        // Null arguments are ignored, so this helper never throws for them.
        if (toAppend == null || t == null)
        {
            return;
        }

        appendStackTrace(toAppend, t, IndentationType.Console, printCausedBy);
    }
    
    /**
    * Convert the ExtendedException to a LogRecord
    * @return The LogRecord representing this exception.
    */
    public LogRecord toLogRecord()
    {
        // getMessage() is the key string from the constructor unless a subclass overrides it; the
        // log record holds this exception so handlers can format the chain.
        LogRecord logRecord = new LogRecord(Level.SEVERE, getMessage());
        logRecord.setThrown(this);
        return logRecord;
    }

    /** Convert the ExtendedException to a string.
    * @return The string representing this exception.
    */
    @Override
    public String toString()
    {
        // getLocalizedMessage defaults to getMessage, so subclasses that override getMessage
        // change this text as well.
        return "ExtendedException: " + getLocalizedMessage();
    }
}
