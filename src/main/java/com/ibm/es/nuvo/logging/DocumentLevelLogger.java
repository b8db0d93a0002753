package com.ibm.es.nuvo.logging;

import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Provides the logger used for document level messages and the set of error
 * codes that are logged through it.
 */
public class DocumentLevelLogger
{
    /**
     * Filled once in the static block and only read afterwards, so lookups need no locking.
     */
    private final static HashSet<String> documentLevelErrorCodes = new HashSet<String>();
    private static String s_className = DocumentLevelLogger.class.getName();
    private final static Logger logger = Logger.getLogger(s_className);
    
    static
    {
        documentLevelErrorCodes.add("IQQP0008W");
    }
    
    /**
     * Returns true only for codes added to the set; a null code gives false.
     */
    public static boolean isLoggable(String errorCode)
    {
        return documentLevelErrorCodes.contains(errorCode); 
    }
    
    public static Logger getLogger()
    {
        return logger;
    }
}
