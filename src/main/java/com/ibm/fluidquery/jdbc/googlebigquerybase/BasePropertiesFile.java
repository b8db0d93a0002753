package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.PropertiesResource;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * This class checks to see if a named resource exists, checks a named resource
 * for a property, and returns it.
 */

////////////////////////////////////
// class BasePropertiesFile
////////////////////////////////////
public class BasePropertiesFile 
{
    private static String footprint = "$Revision$";

    //------------------------
    // Methods that do things
    //------------------------

    /**
     * Check to see if the resource exists.
     *
     * @param resourceName The name of the resource.
     * @return Boolean true or false.
     */
    public boolean resourceExists(final String resourceName) 
    {       
        URL url = null;
        try 
        {
            // The lookup runs inside doPrivileged so that code that called in does not need
            // permission to read the resource.
            url = 
            (URL)AccessController.doPrivileged(new PrivilegedExceptionAction() 
            {
                @Override
                public Object run() 
                {
                    // getClass() here is the anonymous action class, which sits in the same
                    // package, so relative names resolve against this package.
                    return getClass().getResource(resourceName);
                }
            });
        }
        catch (PrivilegedActionException e) {}

        // Any PrivilegedActionException is swallowed and reported as false.
        boolean result = false;
        if (null != url)
            result = true;
        
        return result;
    }
    
    /**
     * Finds a resource of a given name and returns a properties value 
     * from the resource.
     *
     * @param name The name of the resource.
     * @param key The key in the property file.
     * @return String the retrieved property.
     */
    public String getProperty(final String name, final String key) 
    {
        // Every failure, including a missing resource, is caught as Throwable and gives null, just
        // like a missing key.
        String result = null;
        try 
        {
            PropertiesResource pr = new PropertiesResource(getClass(), name);
            Properties props = pr.getAsProperties();
            result = props.getProperty(key);
        } catch (Throwable t) 
        {
        }
        return result;
    }
    
 
} // end of class BasePropertiesFile
