package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.ExtendedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A settings object that the configuration manager stores in its own file.
 */
public interface SettingsObject {

	/**
	 * Writes the settings object to a stream
	 *
	 * @param os - outputstream to write settings to
	 * @throws ExtendedException
	 * @throws IOException
	 * 
	 */
	public void writeTo(OutputStream os) throws ExtendedException, IOException;

	
	/**
	 * loads the settings object from a stream
	 * 
	 * @param is - input stream to load settings from
	 * @throws ExtendedException
	 */
	public void loadFrom(InputStream is) throws ExtendedException;
	
	/**
	 * Returns the persistant filename of the settings
	 * object.
	 * 
	 * @return the settings file name
	 */
	public String getPersistantFileName();
}
