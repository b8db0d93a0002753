package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

import java.lang.reflect.Method;

/**
 * Constructor Error Class
 *  
 * This class wraps any lower level exceptions, that are filter engine
 * or host specific into a single exception type.
 * 
 **/
public class ConstructorException extends Exception
{
    private static final long serialVersionUID = -6055340529133502807L;
    private static Method initCauseMethod = initMethod("initCause", new Class[] { Throwable.class });
    private Throwable _cause = null;

    /* Message object for this Exception */
    protected IMessage message = null;

    public ConstructorException ()
    {
        message = null;
    }

    public ConstructorException (IMessage message)
    {
        this.message = message;
    }

    public ConstructorException (IMessage message, Throwable cause)
    {
        this.message = message;
        setCause(cause);
    }
    
    /**
     * Returns the IMessage itself, unlike getMessage, which returns only its formatted text.
     */
    public IMessage getFormattedMessage()
	{
		return message;
	}
    
    /**
     * Gets the message.
     * 
     * @return the message
     */
    @Override
    public String getMessage()
    {
        String msg;
        // Without an IMessage this falls back to Throwable's message; every constructor shown
        // leaves that message null.
        if (message != null)
        {
        	msg = message.getFormattedText();
        }
        else
        {
        	msg = super.getMessage();
        }
        return msg;
    }

    /**
	 * Utility method to get the cause from the top level exception.  
     *  Java version 1.4+ Exceptions support causes.
     */
    public static Throwable getRootCause (Exception e)
    {    
        // Starts at e itself, so an exception with no cause is its own root; a null e returns
        // null.
        Throwable rootCause = e;
        try
        {
        	// Follows getCause until it returns null; a cyclic cause chain would never end this
        	// loop.
        	while (rootCause != null && rootCause.getCause() != null)
        	{
        		rootCause = rootCause.getCause();
        	}
        }
        catch (Exception e1)
        {        
        }

        return rootCause;
    }

    /**
     * Method to set the root cause of an exception.  Java version 1.4+
     * exceptions support causes, so the super initCause method is invoked.
     * Java version 1.3 exceptions, however, do not support causes.
     */
    public void setCause(Throwable cause)
    {
    	// Stored locally first so that getCause works even when initCause is absent or refuses the
    	// call.
    	_cause = cause;
    	try
    	{
            if (initCauseMethod != null)
            {
            	// initCause throws if a cause was already set on this Throwable; the catch below
            	// swallows that, so a second call still updates _cause.
            	initCauseMethod.invoke(this, new Object[] { cause });
            }
    	}
    	catch (Exception e) {        
    	}
    }

    @Override
    public Throwable getCause()
    {
    	// Overridden to return the field, which keeps getCause consistent with setCause whether or
    	// not initCause ran.
    	return _cause;
    }

    /**
     * Gets the method associated with the current class loader.  This
     * allows the exceptions to function across Java version changes.
     * It will not change in the middle of a running program, so it
     * is safe to cache the method.
     */
    private static Method initMethod(String name, Class[] parameterTypes)
    {
        // Stays null when the method is absent, which turns setCause into a plain field
        // assignment.
        Method m = null;
        try
        {
            m = Exception.class.getMethod(name, parameterTypes);
        }
        catch (Exception e)
        {
        }
        return m;
    }
}
