package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.constructor.ConstructorMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Extended exception that reports its diagnostic through a ConstructorMessage.
 */
public class ConstructorExtendedException extends ExtendedException
{
    private static final String copyright = "Example Corp. Confidential Source Materials " + //$NON-NLS-1$
            "\u00a9 Copyright Example Corp. 2006, 2012.  " + //$NON-NLS-1$
            " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

    private static final long serialVersionUID = -7617243608521150152L;

    private static final String CAUSES_OF_PROBLEM_FALL_BACK = "Causes of the problem:"; //$NON-NLS-1$

    public ConstructorExtendedException (ConstructorMessage messageIn)
    {
        // The superclass gets a default message when messageIn is null; the copy in the next line
        // still uses messageIn as given.
        super(null == messageIn ? new ConstructorMessage("DEFAULT_CONSTRUCTOR_MESSAGE") : messageIn);
        message = new ConstructorMessage(messageIn);
    }

    public ConstructorExtendedException (ConstructorMessage messageIn, Throwable cause)
    {
        // The superclass gets only the key string; the full message is kept in the copy below.
        super(null == messageIn ? "DEFAULT_CONSTRUCTOR_MESSAGE" : messageIn.getKey(), cause);
        message = new ConstructorMessage(messageIn);
    }

    public ConstructorExtendedException (String messageStr)
    {
        this(new ConstructorMessage("DEFAULT_CONSTRUCTOR_MESSAGE", messageStr));
    }

    public ConstructorExtendedException (Throwable cause)
    {
    	// A null cause yields an empty message text rather than the string "null".
    	this(null == cause ? "" : cause.toString(), cause);
    }

    public ConstructorExtendedException (String messageStr, Throwable cause)
    {
        this(new ConstructorMessage("DEFAULT_CONSTRUCTOR_MESSAGE", messageStr), cause);
    }

    public ConstructorExtendedException (String key, String messageStr, Throwable cause)
    {
        this(new ConstructorMessage(key, messageStr), cause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConstructorMessage getNonLocalizedMessage()
    {
        // Returns a copy, so callers cannot change this exception's stored message.
        return new ConstructorMessage(message);
    }

    public void setNonLocalizedMessage(ConstructorMessage msg)
    {
        // Changes the stored message in place, so later formatting and isACause checks see the new
        // message.
        message.setMessage(msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedText()
    {
        return getFormattedText(Locale.getDefault(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedText(Locale locale)
    {
        return getFormattedText(locale, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedText(Locale locale,
            boolean printStackTrace)
    {
        // Locale and printStackTrace are ignored; the text always comes from the stored message as
        // it is formatted.
        return message.getFormattedText();
    }

    /**
     * Is any cause of this exception exactly of class causeClass? Subclasses
     * of causeClass do not match, and this exception itself is not checked.
     * 
     * @param causeClass
     *            the exception class to search for
     * @return <code>true</code> if any cause in the chain is of class
     *         causeClass, <code>false</code> if not.
     */
    @Override
    public boolean isACause(Class<?> causeClass)
    {
        if (null == causeClass)
            return false;
        Throwable currentCause = this.getCause();
        while (null != currentCause)
        {
            // Uses equals on the class, so subclasses of causeClass never match.
            if (currentCause.getClass().equals(causeClass))
                return true;
            currentCause = currentCause.getCause();
        }
        return false;
    }

    /**
     * Is any cause of this exception an instance of ConstructorExtendedException
     * with a message key that equals msgKey? This exception itself is not checked.
     * 
     * @param msgKey
     *            The key of the message to look for.
     * @return <code>true</code> if any cause in the chain carries msgKey,
     *         <code>false</code> if not.
     */
    @Override
    public boolean isACause(String msgKey)
    {
        if (null == msgKey)
        {
            return false;
        }
        // Starts at the first cause, so this exception's own key is never compared.
        Throwable currentCause = this.getCause();
        while (null != currentCause)
        {
            if (currentCause instanceof ConstructorExtendedException)
            {
                ConstructorExtendedException ee = (ConstructorExtendedException)currentCause;
                // Compares against the key of the cause's stored message; a cause whose key is
                // null would throw NullPointerException here.
                if (ee.getNonLocalizedMessage().getKey().equals(msgKey))
                {
                    return true;
                }
            }
            currentCause = currentCause.getCause();
        }
        
        return false;
    }

    public static void appendFormattedText(
            StringBuffer toAppend, 
            Throwable thrown,
            Locale locale, 
            boolean printStackTrace)
    {
        // Builds the text in a StringBuilder with the overload below, then appends it to the
        // StringBuffer in one call.
        StringBuilder toAppendBuffer = new StringBuilder();
        ConstructorExtendedException.appendFormattedText(
                toAppendBuffer, 
                thrown, 
                locale, 
                printStackTrace);
        toAppend.append( toAppendBuffer );
    }

    public static void appendFormattedText(
            StringBuilder toAppend, 
            Throwable thrown,
            Locale locale, 
            boolean printStackTrace)
    {
        appendFormattedText(toAppend, thrown, locale, printStackTrace, true);
    }

    @Override
    public ArrayList<Message> getChainedMessages()
    {
        final ArrayList<Message> messages = new ArrayList<Message>();
        // Holds only this exception's message; messages of causes are not collected.
        messages.add(this.message);
        return messages;
    }
    
    @Override
    public String toString()
    {
        // The text comes from the stored message, not from Throwable.getMessage.
        return "ConstructorExtendedException: " + this.getFormattedText();
    }
}
