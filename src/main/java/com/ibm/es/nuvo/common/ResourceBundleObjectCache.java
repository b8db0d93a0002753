package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.cache.CacheEvictionHandler;
import com.ibm.es.nuvo.cache.CacheException;
import com.ibm.es.nuvo.cache.CacheLoader;
import com.ibm.es.nuvo.cache.ObjectCache;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Resource Bundle Object Cache.
 * 
 * 
 * 
 */
public final class ResourceBundleObjectCache
{
    private static final String copyright = "Acme Systems Confidential OCO Source Materials \u00A9 Copyright Acme Systems 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
    private static String s_className = ResourceBundleObjectCache.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    private static ObjectCache<LookupKey, ResourceBundle> cache = null;
    
    
    /**
     * Null arguments are replaced, bundleName by "" and locale by the default locale at
     * construction, so hashCode never sees null fields.
     */
    static final class LookupKey
    {
        private String bundleName = null;
        private Locale locale = null;
        LookupKey(String bundleName, Locale locale)
        {
            if (null == bundleName) bundleName = "";
            if (null == locale) locale = Locale.getDefault();
            this.bundleName = bundleName; 
            this.locale = locale;
        }
        
        public String getResourceBundleName()
        {
            return bundleName;
        }
        
        public Locale getLocale()
        {
            return locale;
        }
        
        public boolean equals(LookupKey key)
        {
            if (null != key && null != bundleName && null != locale && null != key.bundleName && null != key.locale)
            {
                return locale.equals(key.locale) && bundleName.equals(key.bundleName);
            }
            else
            {
                return false;
            }
        }
        
        public boolean equals(Object toCompare)
        {
            return (null != toCompare && toCompare instanceof LookupKey && equals((LookupKey)toCompare));
        }
        
        public int hashCode()
        {
            // Concatenating the strings can make different keys share a hash, e.g. locale "en"
            // with "_USx" and "en_US" with "x"; equals still tells them apart.
            return (locale.toString() + bundleName).hashCode();
        }
    }
    
    public static final int DEFAULT_CACHE_SIZE = 5;
    
    /*
     * If translated version of the classes is used (e.g. for traditional
     * Chinese), then we need to use the sub package name specified below. Note
     * that we assume that any translated 'bundleName' lives in this sub
     * package of the original package - i.e. com.ibm.es.nuvo.common.Bundle ->
     * com.ibm.es.nuvo.common.translated.Bundle
     */
    public static final String TRANSLATED_SUB_PACKAGE_NAME = "translated";
    
    /**
     * Implements the cache Loader interface. If no bundle is found for a given
     * key the load method returns null.
     * 
     * 
     */
    static public final class Loader implements CacheLoader<LookupKey, ResourceBundle>
    {
        /**
         * Load resource bundle using the 'bundleName' and the 'locale' sequence
         * defined in the key.
         * 
         * If the key has a locale with a language other than English, then the
         * translated name of the 'bundleName' is used.
         * 
         * @exception CacheException
         *                Not thrown by this class.
         */
        public ResourceBundle load(LookupKey key) throws CacheException
        {
            if (null == key) return null;
            
            ResourceBundle bundle = null;
            
            try
            {
                String resourceBundleName = key.getResourceBundleName();
                
                // add .translated to the non English locales
                if (!key.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage()))
                {
                    String packageName = "";
                    String bundleName = "";
                    
                    // A name without a dot has no package to hold a translated sub package,
                    // so no bundle is found for it.
                    int lastDot = resourceBundleName.lastIndexOf(".");
                    if (lastDot < 0) return null;
                    
                    packageName = resourceBundleName.substring(0, lastDot);
                    bundleName = resourceBundleName.substring(lastDot + 1, resourceBundleName.length());
                    
                    // create the new resource bundle name with the translated
                    // package
                    resourceBundleName = packageName + "." + TRANSLATED_SUB_PACKAGE_NAME + "." + bundleName; 
                }
                
                bundle = ResourceBundle.getBundle(resourceBundleName, key.getLocale());
                return bundle;
            }
            /* if there is no current bundle, return null */
            catch (MissingResourceException e)
            {
            }
            return null;
        }
    }

    public static final class EvictionHandler implements CacheEvictionHandler<ResourceBundle>
    {
        public void handle(ResourceBundle element)
        {
        }

    }
    
    private ResourceBundleObjectCache()
    {
    }
        
    /**
     * One-time cache init with the given cache properties.
     * @param properties 
     * 
     */
    
    public static synchronized ObjectCache<LookupKey, ResourceBundle> init(Properties properties)
    {
    	// A null argument returns null and leaves any existing cache in place. A non-null argument
    	// always replaces the current cache.
    	if (null == properties) return null;
        ResourceBundleObjectCache.Loader loader = new ResourceBundleObjectCache.Loader();
        ResourceBundleObjectCache.EvictionHandler handler = new ResourceBundleObjectCache.EvictionHandler();
        
        cache = new ObjectCache<LookupKey, ResourceBundle>(properties);
        cache.setCacheLoader(loader);
        cache.setEvictionHandler(handler);
        return cache;
    }
    
    public static synchronized ObjectCache<LookupKey, ResourceBundle> getObjectCache()
    {
    	if ( null == cache)
    	{
    		Properties cacheDefaulProperties = new Properties();
    		cacheDefaulProperties.put("cache.name", ResourceBundleObjectCache.class.getName());
    		// The size is stored as an Integer object, not a String, so
    		// Properties.getProperty("cache.size") would not see it.
    		cacheDefaulProperties.put("cache.size", DEFAULT_CACHE_SIZE);
    		return init(cacheDefaulProperties);
    	}
    	 
    	return cache;
    }
}
