package com.ibm.es.nuvo.configuration;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;
import com.ibm.es.nuvo.util.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * System settings kept as name/value properties, written as property elements in a settings
 * element.
 */
public class SystemSettings  implements SettingsObject {
	
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	/**
	 * Logger levels are stored under keys with this prefix followed by the logger name, for
	 * example "LoggerLevel com.x".
	 */
	private static final String LoggerLevelPrefix = "LoggerLevel ";
	private static final String LastQueryLogDicBuildTimeStamp = "LastQueryLogDicBuildTimeStamp";	// don't change this. It's used to save this information to properties
	private static final String ElementSettings = "settings";
	private static final String ElementProperty = "property";
	private static final String[] ElementPropertyAttributes = { "name", "value" };
	private static final String[] ElementPropertyAttributesDefaults = { "", "" };
	private static final String ClickThroughTracking = "ClickThroughTracking";
	private static final String DefaultCollectionId = "DefaultIndex";
	
	
	private static final String SystemSettingsFileName = "systemSettings.xml";
	public static final String MetadataPluginDirectory = "MetadataPluginDirectory";
	
	/**
	 * A TreeMap keeps keys sorted, so the file is written in a stable order.
	 */
	private TreeMap<String,String> properties = new TreeMap<String,String>();
	
	public Level getLoggerLevel(String loggerName)
	{
		String levelStr=properties.get(LoggerLevelPrefix + loggerName);
		Level retLevel=Level.INFO;
		if(null!=levelStr)
		{
			// Bad values in the file will be ignored.
			try 
			{
				// Level.parse accepts names such as "FINE" and numbers; anything else falls back
				// to INFO.
				retLevel=Level.parse(levelStr);
			} 
			catch(Exception e)
			{
				retLevel=Level.INFO;
			}
		}
		
		return retLevel;
	}
	
	public void setLoggerLevel(String loggerName,Level newLevel)
	{
		properties.put(LoggerLevelPrefix + loggerName, newLevel.toString());
	}
	
	/**
	 * Get the click through tracking state
	 * @return - true means click through tracking is active
	 */
	public boolean getClickThroughTracking()
	{
		boolean retValue=false;
		
		String mode = properties.get(ClickThroughTracking);
		
		if (null != mode && 0 != mode.length())
		{
			// Only "1" means on; any other stored value means off.
			retValue = mode.equals("1");
		}
		
		return retValue;
	}
	
	
	/**
	 * Set the click through tracking state
	 * @param mode - true means click through tracking is active
	 */
	public void setClickThroughTracking(boolean mode)
	{
		if (mode)
		{
			properties.put(ClickThroughTracking,"1");
		}
		else
		{
			properties.put(ClickThroughTracking,"0");
		}
	}
	
	/**
	 * returns the default collection id as a String. if unknown, returns null.
	 * @return the default collection id or null
	 */
	public String getDefaultCollectionId()
	{
		return properties.get(DefaultCollectionId);
	}
	
	/**
	 * set the default collection id for the search server.
	 * @param newId
	 */
	public void setDefaultCollectionId(String newId)
	{
		if (newId != null) {
			properties.put(DefaultCollectionId,newId);
		} else {
			properties.remove(DefaultCollectionId);
		}
	}
	
	/**
	 * returns the timestamp of the last daily query log-based dictionary build
	 * @return the timestamp, or null if unknown or invalid
	 */
	public Long getLastQueryLogDictionaryBuildTimeStamp() {
		String timestampStr = properties.get(LastQueryLogDicBuildTimeStamp);
		
		if(null!=timestampStr)
		{
			try {
				// Values that are not numbers give null, the same as a missing value.
				return new Long(timestampStr);
			} catch (NumberFormatException e)	{
					// do nothing
			}
		}
		
		return null;
	}
	
	public void setLastQueryLogDictionaryBuildTimeStamp(long timeStamp){
		properties.put(LastQueryLogDicBuildTimeStamp, Long.toString(timeStamp));
	}
	
	/**
	 * Writes the system settings to a stream
	 * 
	 * @param os
	 *            - outputstream to write system settings to
	 * @throws IOException
	 * 
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		// Create XML output engine and setup header
		XMLTagger xmlTagger = new XMLTagger(true,true);

		// add beginning element ====================================================
		xmlTagger.openStartElement(ElementSettings);
		
		// add version attribute
		xmlTagger.writeAttr("version", "1.0");
		xmlTagger.closeTag();
		
		// Each entry becomes a self-closing property element with name and value attributes, which
		// setProperty reads back on load.
		Iterator<Map.Entry<String,String>> iterator=properties.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String,String> curEntry=iterator.next();
			
			xmlTagger.openStartElement(ElementProperty);
			xmlTagger.writeAttr(ElementPropertyAttributes[0], curEntry.getKey());
			xmlTagger.writeAttr(ElementPropertyAttributes[1], curEntry.getValue());
			xmlTagger.closeEndElementTag();
		}

		xmlTagger.endElement(ElementSettings);
		
		// ============================================================================================			

		// convert XML output to string and write it
		String xml = xmlTagger.getXML();
		try {
			os.write(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// an exception will never be triggered by this UTF-8 conversion, so ignore
		}

	}

	/**
	 * Call method when parsing XML (but can also be called to modify a property)
	 * 
	 * @param name		property name
	 * @param value		property value
	 */
	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}
	
	/**
	 * Loads the contents from the XML InputStream
	 */
	@Override
	public void loadFrom(InputStream is) throws ParseException {

		// create new parser this will be used to parse our XML config file
		Parser parser = new Parser();
		
		// create a new parse tree for parsing our XML config file
		ParseTree tree = new ParseTree();
		
		// create the key
		String path = "/"+ElementSettings+"/";

		// Add call method for property element
		String propertyPath = path+ElementProperty;
		// The attribute values are passed to setProperty in the order name, value; a missing
		// attribute gives an empty string.
		tree.addCallMethod(propertyPath, "setProperty", ElementPropertyAttributes, ElementPropertyAttributesDefaults);
		
		// parse the XML config file
		parser.parse(is, tree, this);
	}

	/**
	 * Returns the filename of the config file
	 */
	@Override
	public String getPersistantFileName() {

		StringBuffer sb = new StringBuffer(200);
		
		try {
			
			
			// If the configuration path cannot be validated, it is left out and the name falls
			// back to a relative "/systemSettings.xml".
			sb.append(CFG.System().getConfigPath());
			
		} catch (ValidationException e) {


		}

		sb.append(File.separator);

		sb.append(SystemSettingsFileName);
		
		return sb.toString();
	}

	public String getMetadataPluginDirectory()
	{
		return properties.get(MetadataPluginDirectory);
	}
	
	public void setMetadataPluginDirectory(String metadataPluginDirectory)
	{
		// A null value is stored as is, unlike setDefaultCollectionId, which removes the key.
		properties.put(MetadataPluginDirectory,metadataPluginDirectory);
	}
}
