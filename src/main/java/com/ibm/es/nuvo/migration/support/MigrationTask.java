/*
 * Base class for all migration tasks. It holds an optional progress callback, a flag that is set
 * once a step has been reported, and a static logger. notifyStepFinished sets the flag even when
 * no callback is registered, so isNotificationSent reports that a step was signalled, not that a
 * callback received it.
 */
package com.ibm.es.nuvo.migration.support;

import com.ibm.es.nuvo.migration.MigrationNotificationInterface;

import java.io.File;
import java.util.logging.Logger;

public class MigrationTask 
{
	private static final String copyright = 
	"IBM Confidential OCO Source Materials" + " \u00a9 Copyright IBM Corp. 2006, 2012. " +
	"  US Government Users Restricted Rights - Use, duplication or disclosure " +
	"restricted by GSA ADP Schedule Contract with IBM Corp."; 
	
	private MigrationNotificationInterface notification = null;
	
	private static String s_className					= MigrationTask.class.getName();											//$NON-NLS-1$
	/**
	 * Static, so setLogger replaces it for every caller of getLogger at once.
	 */
	private static Logger logger						= Logger.getLogger(s_className);
	
	private boolean notificationSent = false;
	public MigrationTask()
	{
	}
	
	/**
	 * Method getNumberOfSteps.
	 * @return int
	 */
	public int getNumberOfSteps()
	{
		// A task counts as one step unless a subclass overrides this.
		return 1;
	}
	
	public static Logger getLogger()
	{
		return logger;
	}
	
	public static void setLogger(Logger newLogger)
	{
		logger = newLogger;
	}
	
	public void setNotification(MigrationNotificationInterface notification)
	{
		this.notification = notification;
	}
	
	public void notifyStepFinished()
	{
		notificationSent = true;
		if (notification != null)  {
			notification.stepCompleted();
		}
	}
	
	public boolean isNotificationSent()
	{
		return notificationSent;
	}
	
	// Returns true if the file existed and could not be deleted
	protected boolean deleteFile(String fileName)
	{
		boolean hadError = false;
		File f = new File(fileName);
		// A missing file is not treated as an error, so delete is attempted only when the file
		// exists.
		if (f.exists()) {
			hadError = ! f.delete();
		}
		return hadError;
	}
}
