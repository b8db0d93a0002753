package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.jvm.JvmSupportManager;
import com.ibm.es.nuvo.util.MonitorUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WarningManager {

    private static String s_className = WarningManager.class.getName();
    
    /** logger */
    private static final Logger s_logger = Logger.getLogger(s_className);
    
    private long maxWaitTimeMili;
    private List<Long> listOfWarnings;
    private int maxNumberOfWarnings;
    String message;
    Level level;
    private long messagesFrequencyMS;
    private long lastMessageTime;
    private boolean createJavaDump;
    private boolean createThreadsDump;
    private int maxNumberOfJavaDump;
    private int countNumberOfjavaDump;
    private long resetJavaDumpCountTimeMS;
    
    /* for java exception */
    private boolean printException;
    private Exception exception;
    
    // print information in a more user friendly format
    private NumberFormat numberFormatter;
    private long lastJavaDumpCreationTime;
    private static final long UNIT_THRESHOLD = 10000;  // above this transfer to next unit
    
    /**
     * Warning manager constructor.
     * 
     * @param maxNumberOfWarnings  number of warning before printing to log
     * @param waitTime             period that we count the warning
     * @param messageFrequency     frequency of message printing to log
     * @param timeUnit             unit of time (minute, second and so on)
     * @param message              message to print
     * @param level                level to print
     */
    public WarningManager(int maxNumberOfWarnings, long waitTime, long messageFrequency, TimeUnit timeUnit, String message, Level level)
    {
    	this.maxWaitTimeMili = TimeUnit.MILLISECONDS.convert(waitTime, timeUnit);
    	this.messagesFrequencyMS = TimeUnit.MILLISECONDS.convert(messageFrequency, timeUnit);
    	this.maxNumberOfWarnings = maxNumberOfWarnings;
    	this.listOfWarnings = new ArrayList<Long>(maxNumberOfWarnings);
    	this.message = message;
    	this.level = level;
    	
    	// set dump flags to false
    	this.lastMessageTime = 0;
    	this.createJavaDump = false;
    	this.createThreadsDump = false;
        this.maxNumberOfJavaDump = 0;
        this.countNumberOfjavaDump = 0;
        this.printException = false;
        this.exception = null;
        
        // formatter for printing
        this.numberFormatter = NumberFormat.getInstance();
        this.numberFormatter.setGroupingUsed(false);
        this.numberFormatter.setMaximumFractionDigits(2);
        
        this.resetJavaDumpCountTimeMS = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
	}

    /**
     * Warning manager constructor.
     * 
     * @param maxNumberOfWarnings  number of warning before printing to log
     * @param waitTime             period that we count the warning
     * @param messageFrequency     frequency of message printing to log
     * @param timeUnit             unit of time (minute, second and so on)
     * @param message              message to print
     * @param level                level to print
     * @param printException       should we print java exception
     */
    public WarningManager(int maxNumberOfWarnings, long waitTime, long messageFrequency, TimeUnit timeUnit, String message, Level level, boolean printException)
    {
    	this(maxNumberOfWarnings, waitTime, messageFrequency, timeUnit, message, level);
    	this.printException = printException;
    }
    
    /**
     * On need to create java dump for the warnings
     * 
     * @param maxNumer  How much java dump we want to take
     */
    public void setCreateJavaDump(int maxNumer)
    {
    	this.createJavaDump = true;
    	this.maxNumberOfJavaDump = maxNumer;
    	this.countNumberOfjavaDump = 0;
    }
    
    /**
     * On need to create tread dump for the warnings
     * 
     * @param enabled  on/off
     */
    public void setCreateThreadsDump(boolean enabled)
    {
    	this.createThreadsDump = enabled;
    }

    /**
     * 
     * @return  true if we print to LOG
     */
    public boolean addWarning()
    {
    	boolean printToLog = false;
    	
    	long currentTime = System.currentTimeMillis();
    	long timeFromLastMessage = currentTime - lastMessageTime;
    	
    	// Within messagesFrequencyMS after a logged message, warnings are dropped, not counted.
    	if(timeFromLastMessage >= messagesFrequencyMS)
    	{
    		clearList(currentTime);
	    	listOfWarnings.add(new Long(currentTime));
			// For example, with maxNumberOfWarnings 3 and a wait time of 60 s, three warnings
			// inside one minute log once and empty the list.
			if(listOfWarnings.size() >= maxNumberOfWarnings)
			{
				sendLog();
				listOfWarnings.clear();
				printToLog = true;	        
			}
    	}
    	
    	return printToLog;
	}
    
    /**
     * 
     * @param ex exception to print in the log
     * @return true if we print to log
     */
    public boolean addWarning(Exception ex)
    {
       	// The exception is kept even if this warning is dropped, so a later log may show an older
       	// exception.
       	this.exception = ex;
        
        return addWarning();
    }

	private void sendLog()
	{
		long currentTime = System.currentTimeMillis();

        if(createThreadsDump)
        {
            s_logger.info("StackTrace: " + MonitorUtils.getThreadsDump());
        }

        if(createJavaDump && !InyoUtil.isSolaris())
        {
        	// The count only resets once 24 hours have passed since the first dump of the current
        	// batch.
        	if (countNumberOfjavaDump >= maxNumberOfJavaDump && System.currentTimeMillis() - lastJavaDumpCreationTime > resetJavaDumpCountTimeMS) 
        		countNumberOfjavaDump = 0;
        	
        	if (countNumberOfjavaDump < maxNumberOfJavaDump)
        	{
	            try
	            {
	                JvmSupportManager.getJvmSupportInterface().takeJavaDump();
	            }
	            catch(Exception e)
	            {
	                ExtendedException extendedException = new ExtendedException(e);
	                s_logger.log(Level.SEVERE, extendedException.getFormattedText(true));
	            }
	            countNumberOfjavaDump++;
	            if(countNumberOfjavaDump == 1) 
	            	lastJavaDumpCreationTime = System.currentTimeMillis();
        	}
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(message + "\n");
        sb.append(getWarningDetails());
        
    	if(printException && exception != null)
    	{
    		sb.append("\nException Details: " + "\n" + ExtendedException.getFormattedText(exception));
    	}
    	
        s_logger.log(level, sb.toString());

		lastMessageTime = currentTime;
	}
	
	private void clearList(long newWarning)
    {
        // Decrementing i after a removal re-checks the element that moved into this index.
        for(int i=0; i<listOfWarnings.size(); i++) {
            long curWarning = listOfWarnings.get(i);
            long gap = newWarning - curWarning;
            if(gap > maxWaitTimeMili) {
            	listOfWarnings.remove(i);
            	i--;
            }
        }
    }
	
	private String getWarningDetails()
	{
		try
		{
			// Runs before the list is cleared in addWarning. The list is then non-empty, because
			// the current warning was just added.
			long overallTime = listOfWarnings.get(listOfWarnings.size()-1) - listOfWarnings.get(0);

			return "Received at least " + listOfWarnings.size() + " warnings in the last " + getPrintableTime(overallTime);
		}
		catch (IndexOutOfBoundsException e)
		{
			s_logger.severe("IndexOutOfBoundsException listOfWarnings.size=" + listOfWarnings.size() + ", error: " + e.getMessage());
			return "Received at least " + listOfWarnings.size() + " warnings";
		}
	}
	
	private String getPrintableTime(long timeMS)
	{
		// Each unit is used until the value reaches 10000 of it, e.g. 9999 ms prints as
		// milliseconds and 12000 ms prints as "12 seconds."
		if(timeMS < UNIT_THRESHOLD)
		{
			return timeMS + " milliseconds.";
		}
		else
		{
			double timeSEC = ((double)timeMS) / 1000d;
			
			if(timeSEC < UNIT_THRESHOLD)
			{
				return numberFormatter.format(timeSEC) + " seconds.";
			}
			else
			{
				double timeMIN = timeSEC / 60d;
				
				if(timeMIN < UNIT_THRESHOLD)
				{
					return numberFormatter.format(timeMIN) + " minutes.";
				}
				else
				{
					double timeHOURS = timeMIN / 60d;
					return numberFormatter.format(timeHOURS) + " hours.";
				}
			}
		}
	}
}
