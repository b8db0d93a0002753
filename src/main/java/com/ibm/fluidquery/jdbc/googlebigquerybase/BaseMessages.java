package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class provides methods for finding and retrieving global and domain-specific messages.
 */
////////////////////////////////////
// final class BaseMessages
////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////
public final class BaseMessages 
///////////////////////////////////////////////////////////////////////////////////
{      
    /**
     * The revision keyword is kept as a constant and is not read anywhere in this class.
     */
    private static final String footprint = "$Revision$";

    /**
     * Loaded once in the static block and shared by every instance; it is the fallback when a
     * domain bundle lacks a message.
     */
    private static BaseLocalMessages globalMessages;
    private BaseLocalMessages localMessages;
    private String driverName;
    private String driverPrefix = null;

    //---------------
    // OOM Detection
    //---------------

    static long memoryLimit;
    /**
     * 16 GiB, written with long factors so the product cannot overflow int arithmetic.
     */
    static final long MAX_MEMORY_BYTES = 16L * 1024L * 1024L * 1024L;

    static final double[] emptyArray;

    //----------------------
    // Static initialization 
    //----------------------
    
    static
    {
        // Runs at class load; a missing base bundle makes this throw MissingResourceException and
        // the class fails to initialize.
        ResourceBundle rb = ResourceBundle.getBundle("com.ibm.fluidquery.jdbc.googlebigquerybase.BaseLocal");
        
        globalMessages = new BaseLocalMessages();
        globalMessages.setResourceBundle(rb);
        
        // 32 MiB, the default upper bound for probeMaxAllocation; setMemoryLimit can change it at
        // run time.
        memoryLimit = 32 * 1024 * 1024;

        // A single shared instance, so tryAllocate can signal failure by identity, and a real
        // zero-length array can never be taken for it.
        emptyArray = new double[0];
    }
    
    //------------------------
    // Public accessor methods
    //------------------------
    
    public String getDriverName()
    {
        return driverName;
    }

    //--------------------------------
    // Constructors and instantiation
    //--------------------------------

    /**
     * Constructor.
     * @param domain Name of domain/driver
     * @throws SQLException
     */
    public BaseMessages (String domain) throws SQLException
    {
        driverName = domain;
        
        // Three known domains get fixed prefixes; any other name is wrapped, e.g. "Foo" gives
        // "[Foo JDBC Driver]". A null domain throws NullPointerException here.
        if (driverName.equals("DDCloud"))
            driverPrefix = "[JDBC Cloud driver]";
        else if (driverName.equals("DDForge"))
            driverPrefix = "[JDBC Forge driver]";
        else if (driverName.equals("DDHybrid"))
            driverPrefix = "[JDBC Hybrid driver]";
        else
            driverPrefix = "[" + driverName + " JDBC Driver]";

        // Load domain-specific local messages 
        initLocalMessages();
    }

    /**
     * Constructor.
     * @throws SQLException
     */
    public BaseMessages() throws SQLException
    {
        // With an empty driver name, formatMessage appends "[]" whenever the driver name is asked
        // for.
        driverName = "";

        String domain = "com.ibm.fluidquery.jdbc.googlebigquerybase";
        
        try
        {
            String bundleName    = domain + ".BaseLocal";
            String localeClsName = domain + ".BaseLocalMessages";
            ResourceBundle rb = ResourceBundle.getBundle(bundleName);
            // The class is found by name, so it must be a BaseLocalMessages subtype with a public
            // no-argument constructor.
            localMessages = (BaseLocalMessages) Class.forName(localeClsName).newInstance();
            localMessages.setResourceBundle(rb);
        }
        catch (Exception e)
        {
            // Every loading failure, including a missing bundle or a bad cast, surfaces as
            // SQLException with only the cause's message.
            throw new SQLException(e.getMessage());
        }
    }

    private void initLocalMessages() throws SQLException
    {
        // Names come from the driver name, e.g. "Foo" looks up
        // com.ibm.fluidquery.jdbc.foo.FooLocal and com.ibm.fluidquery.jdbc.foo.FooLocalMessages.
        String domain    = "com.ibm.fluidquery.jdbc." + driverName.toLowerCase() + "." + driverName;
        
        try
        {   
            String bundleName    = domain + "Local";
            String localeClsName = domain + "LocalMessages";

            ResourceBundle rb = ResourceBundle.getBundle(bundleName);
            localMessages = (BaseLocalMessages) Class.forName(localeClsName).newInstance();
            localMessages.setResourceBundle(rb);
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage());
        }
    }
    
    //------------
    // Public API 
    //------------

    public final BaseLocalMessages getLocalMessages()
    {
        return localMessages;
    }
    
    public static final BaseLocalMessages getGlobalMessages()
    {
        return globalMessages;
    }
    
    /**
     * Looks in local messages first, then global. When neither has the number, it returns a
     * diagnostic text instead of throwing.
     */
    public String getMessage(int messageNumber, String[] argTokens, boolean getDriverPrefix)
    {
            String message = null;
            
            // Get local message (if we have it).
            if (null != localMessages)
            {
                try
                {
                    // A MissingResourceException here is expected and leaves message null, so the
                    // global bundle gets tried next.
                    message = localMessages.getString(messageNumber, argTokens);
                } 
                catch (MissingResourceException e)
                {
                    // local messages do not include this message.  Try global messages
                }
            }
            
            // Get global message.
            if (null == message)
            {
                try
                {
                    message = globalMessages.getString(messageNumber, argTokens);
                } 
                catch (MissingResourceException e)
                {
                    // This is an internal error... we can't find the message!
                    // Return a basic version of it to the caller.
                    StringBuilder sb = new StringBuilder(512);
                    sb.append("(Internal Error) Message ").append(messageNumber);
                    sb.append(" not found.");
    
                    sb.append(" MRE: ").append(e);
    
                    //---------------
                    // Monitor Heap.
                    //---------------
    
                    if (null != argTokens)
                    {
                        for (int i = 0; i < argTokens.length; i++)
                        {
                            sb.append("; Arg ").append(i).append(": ").append(argTokens[i]);
                        }
                    } 
                    // Cleared so that formatMessage does not run MessageFormat over the diagnostic
                    // text, which holds the raw arguments and exception text.
                    argTokens = null;

                    // Report the free memory and the size at which an allocation fails.
                    //
                    sb.append("; FreeMem == ").append(Runtime.getRuntime().freeMemory());
    
                    // Runs the allocation probe only on this error path, so a missing message can
                    // cost up to several large allocations.
                    String maxAllocationDeprecated = this.probeMaxAllocation();
    
                    if (null != maxAllocationDeprecated)
                    {
                        // Notify the user of the failing allocation size (bytes).
                        sb.append("; OOM == ").append(maxAllocationDeprecated);
                    } 
                    message = sb.toString();
                }
            } 
            // Format the driver and message number.
            return formatMessage(message, argTokens, getDriverPrefix);
    }

    /**
     * Any message text with argTokens goes through MessageFormat, so a literal '{' or quote in the
     * prefix or message is read as format syntax.
     */
    protected String formatMessage(String message, String[] argTokens, boolean includeDriverName)
    {
        // Build the prefix, and combine with message.
                
        String result = "[IBM Fluid Query]" + driverPrefix;
        
        if (includeDriverName)
            result += "[" + driverName + "]";
        
        result += message;

        // Format the message, whether it's local or global.
        if (argTokens != null)
        {
            result = MessageFormat.format(result, (Object[]) argTokens);
        }
        return result;
    }
    
    /**
     * The capacity adds 42 to the message length as headroom for the prefix; the builder grows if
     * more is needed.
     */
    protected String buildMessage(String aMessage, String aDriverName)
    {
        StringBuilder sb = new StringBuilder(aMessage.length() + 42);
        sb.append("[IBM Fluid Query]");
        sb.append(driverPrefix);

        if (aDriverName != null)
        {
            sb.append("[");
            sb.append(aDriverName);
            sb.append("]");
        }
        sb.append(aMessage);
        
        return sb.toString();
    }
    
    // Tries ever larger allocations up to the memory limit and returns
    // the size in bytes at which an allocation fails, or null if none fails.
    //
    public String probeMaxAllocation() 
    {
        // Sizes grow by a factor of 8 from 1 KiB: 1 KiB, 8 KiB, 64 KiB, 512 KiB, 4 MiB and 32 MiB
        // under the default 32 MiB limit.
        for (long bytes = 1024L; bytes <= memoryLimit; bytes *= 8L) 
        {
            double[] array = tryAllocate(bytes);
                
            if (emptyArray == array)
            {
                //
                // The allocation of this size failed.
                //
                return Long.toString(bytes);
            }
                
            //
            // The allocation succeeded; touch it and try a larger size.
            //                              
            array[0] = 0;
        }
        //
        // No allocation failed up to the limit.
        //
        return null;
    }

    double[] tryAllocate(long bytes) 
    {
        // N.B. Due to Java limitations, the largest array size is INT_MAX.
        // So we'll cap it and let the caller continue to ramp up.
    
        long elements = bytes / 8;
    
        // Element counts are capped at Integer.MAX_VALUE so the int cast below cannot wrap; above
        // about 16 GiB every size asks for the same array.
        long indexSize = Integer.MAX_VALUE;
    
        if (elements >= indexSize) 
        {
            elements = indexSize;
        }
    
        try 
        {
            // Catching Throwable also catches OutOfMemoryError, which is how a failed size is
            // detected.
            return new double [(int) elements];
        } catch (Throwable t) 
        {
            return emptyArray;
        }
    }

    public static long getMemoryLimit() 
    {
        return memoryLimit;
    }

    /**
     * Values below 1024 make probeMaxAllocation try nothing and return null.
     */
    public static void setMemoryLimit(long bytes) 
    {
        memoryLimit = bytes;
    } 
} // end of class BaseMessages
