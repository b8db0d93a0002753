package com.ibm.fluidquery.redshiftutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class UtilLocalMessages
 * provides methods to return a locale sensitive validation
 * or error message
 */
public class UtilLocalMessages {

    private static String footprint = "$Revision$";

    /**
     * Must be set through setBundle before getMessage is called, or the lookup has no bundle.
     */
    protected ResourceBundle bundle;

    public void setBundle(ResourceBundle b) { bundle=b; }

    /**
     * Looks the message up by its numeric key; the arguments are not applied.
     */
    public String getMessage(int key, String pr[]) 
        throws MissingResourceException {
      // The int key is turned into its decimal string, so bundle keys must be plain numbers; a
      // missing key throws MissingResourceException.
      return bundle.getString(Integer.toString(key));
    }
}
