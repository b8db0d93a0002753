package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.MessageBase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up message text through the inherited bundle first, then through a fallback MessageBase
 * built on the CloudLocal bundle.
 */
public abstract class CloudMessages extends MessageBase
{
    private static String footprint = "$Revision$";
    private static MessageBase fallbackMessages;
    public static final int messageBase = 8001;

    static
    {
        // getBundle throws MissingResourceException if the bundle is absent, and that would make
        // this class fail to initialize.
        ResourceBundle rb = ResourceBundle.getBundle("com.ibm.fluidquery.googlebigqueryphoenix.jdbc.CloudLocal");
        fallbackMessages = new MessageBase();
        fallbackMessages.setResourceBundle(rb);
    }

    /**
     *  Obtain the message in proper local language
     *
     *  @param errord    message identification
     *  @param inserts   to be inserted within the text
     *
     *  @return local message instance
     */
    @Override
    public String getString(int errord, String[] inserts)
    {
        String d;
        try
        {
            d = super.getString(errord, inserts);
        }
        catch (MissingResourceException mre)
        {
            d = fallbackMessages.getString(errord, inserts);
        }
        return d;
    }
}
