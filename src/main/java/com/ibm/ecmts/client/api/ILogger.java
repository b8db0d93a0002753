package com.ibm.ecmts.client.api;

import java.util.logging.Level;

/**
 * This interface defines the logger used by an external client
 *
 */
public interface ILogger
{
   /**
    * This method sends a log record to the logger
    *
    * @param level Log level
    * @param msgText Message text
    */
   public void log(Level level, String msgText);

   /**
    * This method determines if the logger will log a message or not
    *
    * @param level Log level
    * @return true if the logger logs messages with this log level, false otherwise
    */
   public boolean isLoggable(Level level);
}
