package com.ibm.es.nuvo.backup;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * <p> Class used for collecting configuration parameters for performing a Backup.</p> 
 * 
 * <p> Various Backup implementations can find out details
 * on what to backup using a "check-list" of name/value pairs specified using the generic 
 * setProperty method. The class lists a set of standard names to be used by all 
 * Backup systems as simple "String" constants that define reusable names (if you
 * change the strings, you change the names for all classes that use the string constant).
 * 
 * </p>
 * 
 *
 */
public class BackupConfiguration {

	/**
	 * Constructor
	 */
	public BackupConfiguration()
	{
		this(null);
	}

	/**
	 * Construct an initialized Backup Configuration from an initial 
	 * hash table with properties in it. "Name/value" pairs in this 
     * table are used to initialize the instance variable "properties".
	 * @param properties
	 */
	public BackupConfiguration(Hashtable<String, String> properties) {
		if ((properties == null) || (properties.isEmpty()))
			return;
		
		Enumeration iter = properties.keys();
		while (iter.hasMoreElements())
		{	
			String name = (String) iter.nextElement();
			String val = properties.get(name);
			this.properties.setProperty(name, val);
		}
	}

	/**
	 * Get a new configuration holding the same name/value pairs.
	 */
	public BackupConfiguration copy()
	{
		BackupConfiguration copy = new BackupConfiguration();
		copy.properties.putAll(this.properties);
		return copy;
	}

	/**
	 * Get a property value by name. If one doesn't exist, null is returned.
	 */
	public String getProperty(String name)
	{
		return this.properties.getProperty(name);
	}
	
	/**
	 * Get the property value named 'test_connection' and see if it is 'true'
	 */
	public boolean isTestConnectionOnly()
	{
		String testCon = this.properties.getProperty(BC_TEST_CONNECTION);
		if ((testCon != null) && (testCon.equals("true")))
			return true;
		else
			return false;
	}

	
	/**
	 * Load attributes from the specified file.
	 * @param restoreConfigFile
	 * @throws ExtendedException
	 */
	public void load(File restoreConfigFile) throws ExtendedException {
		
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(restoreConfigFile);
			this.properties.load(fis);
		}
		catch (IOException ioe)
		{
			throw new ExtendedException(new Message("G0020E.EXTERNAL_ERROR_MESSAGE"),ioe);
		}
		finally
		{
			BackupUtil.assuredClose(fis);
		}
		
	}

	/**
	 * Set a name/value pair in the configuration.
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}
	
	/**
	 * Store attributes in the specified file.
	 * @param restoreConfigFile
	 * @throws ExtendedException
	 */
	public void save(File restoreConfigFile) throws ExtendedException {
		
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(restoreConfigFile);
			this.properties.store(fos, null);
		}
		catch (IOException ioe)
		{
			throw new ExtendedException(new Message("G0020E.EXTERNAL_ERROR_MESSAGE"),ioe);
		}
		finally
		{
			BackupUtil.assuredClose(fos);
		}
		
	}
	
	/** 
	 * Get a "standard" String representation of the Backup Configuration.
	 */
	public String toString ()
	{
		StringBuilder sb = new StringBuilder("BackupConfiguration [");
		for (Iterator<Map.Entry<Object, Object>> i = this.properties.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<Object, Object> entry = i.next();
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			if (i.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/** This is where we cache the settings associated with this backup configuration  */
	private Properties properties = new Properties();		
	
	private static final String copyright = 
		"Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

// Supported names for backup configuration options.
	
	/**
	 * The "collection" is a required property that needs to be set, specifying 
	 * the name of the Collection to backup / restore. 
	 */
	public static final String BC_COLLECTION_ID = "collection"; 

	/**
	 * Default Collection ID as stored in the configuration's properties, if it is null.
	 */
	public static final String BC_DEFAULT_COLLECTION_ID = "default";

	/** 
	 * Indicates whether to backup all files, including uncommitted ones
	 */
	public static final String BC_FORCE_BACKUP = "force_backup";
	
	/** 
	 * Indicates whether to restore all files, including uncommitted ones
	 */
	public static final String BC_FORCE_RESTORE = "force_restore";
			
    /**
     * If set, specifies a list of indexes.
     */
	public static final String BC_INDEXES = "indexes";
		
	/**
	 * This is set to "true", if we're only testing the connectivity
	 */
	public static final String BC_TEST_CONNECTION = "test_connection";
		
	/**
	 * If set to "true", we're running a "testing" operation.
	 */
	public static final String BC_TESTING = "testing";
		
}
