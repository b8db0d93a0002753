/*
 * Loads a Properties object from a resource located relative to a target class. getAsProperties
 * opens the stream through openResourceStream, which runs FileUtil.getResourceAsStream in a
 * privileged block and hands the stream back through a shared field. getAsProperties then loads
 * the stream and closes it whatever the outcome.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

public class PropertiesResource {
	
	private static String footprint = "$Revision$";
	
	private Class targetClass;
	private String resourceName;
	private InputStream resourceStream;
	
	
	public PropertiesResource(Class targetClass, String resourceName) {
		this.targetClass = targetClass;
		this.resourceName = resourceName;
	}
	
	
	/**
	 * A missing resource, a read failure and a privileged-action failure all become code 1028 with
	 * the package-qualified resource name; errors on close are ignored.
	 */
	public Properties getAsProperties() throws ConversionException {
		InputStream is = null;
		try {
			is = openResourceStream();
			if(is == null) {
				throw new ConversionException(1028, targetClass.getPackage().getName() + "." + resourceName);
			}
			Properties p = new Properties();
			p.load(is);
			return p;
		}
    	catch(IOException ioe) {
    		throw new ConversionException(1028, targetClass.getPackage().getName() + "." + resourceName);
    	}
    	catch(PrivilegedActionException pe) {
    		throw new ConversionException(1028, targetClass.getPackage().getName() + "." + resourceName);
    	}
    	finally {
        	try {
        		if(is != null)
        			is.close();
        	}
        	catch(IOException ioe) {/* ignore */}
    	}
	}
	
	
	/**
	 * Synchronized because the stream travels from the privileged action to the caller through the
	 * resourceStream field, which concurrent calls would otherwise overwrite.
	 */
	synchronized public InputStream openResourceStream() throws PrivilegedActionException {
    	AccessController.doPrivileged(new PrivilegedExceptionAction() {
    		public Object run() {
    			resourceStream = FileUtil.getResourceAsStream(targetClass, resourceName);
    			return null;
    		}});
    	
    	return resourceStream;
	}
}
