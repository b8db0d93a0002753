/*
 * Stand-in for outside code that can't be had: the message texts of the language annotators,
 * kept in the bundle com.ibm.langware.annotator.messages.
 */
package com.ibm.langware.annotator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.ibm.langware.annotator.messages";

    private Messages()
    {
    }

    /**
     * @return the text of the key with the arguments filled in; the key itself when the bundle
     *         does not hold it
     */
    public static String getFormattedMessage(String key, Object[] args)
    {
        String pattern;
        try
        {
            pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
        return MessageFormat.format(pattern, args);
    }
}
