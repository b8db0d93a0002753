package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads the build metadata file whose path ConfigurationManager supplies.
 */
public class BuildProperties {
	
	// Build properties
    public static final String  BP_BUILD_VERSION                  = "build.version";
    private static final String BP_BUILD_NUMBER                   = "build.number";
    private static final String BP_BUILD_TIMESTAMP                = "build.timestamp";
    public static final String  BP_BUILD_TIMESTAMP_MS             = "build.timestamp.ms";
    
	
	
	
	    /**
     * Reads the property file at build.properties
     * 
     * @return Properties The properties file as properties
     * @throws IOException
     */
    public static Properties loadProperties() throws IOException
    {
    	// An IOException from opening or loading propagates to the caller; closing errors are
    	// swallowed.
    	Properties buildProperties = new Properties();
    	
    	// Get the build file name
    	String buildFileName = ConfigurationManager.getBuildPropertiesFileName();
    	if ( InyoLogger.debug ) InyoLogger.println("Build File Name: " + buildFileName);
    	
    	// Load build properties information
    	FileInputStream propertiesInputStream = null;
    	try
    	{
    		// Load the properties
			propertiesInputStream = new FileInputStream(buildFileName);
	        buildProperties.load(propertiesInputStream);
	        
		} finally {
	    	// Make sure the file closes either way
			try { if ( null != propertiesInputStream ) propertiesInputStream.close(); } catch ( Exception e ) {}
		}
    	
        return buildProperties;
    }
    
    /**
     * Simple method used to get dummy properties filled in with defaults.
     * 
     * @return Properties The default build properties
     */
    public static Properties getDummyProperties()
    {
    	// Placeholders for when the real file cannot be read; the version is "?" and the numeric
    	// fields are "0".
    	Properties buildProperties = new Properties();
    	
    	// Dummy property values
    	buildProperties.put(BuildProperties.BP_BUILD_VERSION, "?");
    	buildProperties.put(BuildProperties.BP_BUILD_NUMBER, "0");
    	buildProperties.put(BuildProperties.BP_BUILD_TIMESTAMP, "2000/01/01 01:01:01.001");
    	buildProperties.put(BuildProperties.BP_BUILD_TIMESTAMP_MS, "0");
    	
    	return buildProperties;    	
    }
}
