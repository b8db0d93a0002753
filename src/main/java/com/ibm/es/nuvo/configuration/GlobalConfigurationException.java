package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Common Configuration Framework Global Configuration exception; Encapsulates
 * (wraps) {@link com.ibm.es.nuvo.common.Message Message} exception information
 * (including the <CODE>message number</CODE> identifier, <CODE>properties
 * file</CODE> name, <CODE>replacement parameters</CODE>), including
 * <CODE>message text</CODE> next-level
 * {@link com.ibm.es.nuvo.configuration.GlobalConfigurationException
 * GlobalConfigurationException} exception (or {@link java.lang.Throwable
 * Throwable}).
 * 
 * @see Message
 * @see ExtendedException
 */

public class GlobalConfigurationException extends ExtendedException
{

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 528316261129507037L;

	/**
	 * Constructs an instance of the GlobalConfigurationException with
	 * {@link com.ibm.es.nuvo.common.Message Message} formatted
	 * <CODE>message text</CODE>, containing <CODE>message number</CODE>
	 * identifier, <CODE>properties file</CODE> name, <CODE>replacement
	 * parameters</CODE>, and next-level {@link java.lang.Throwable Throwable}
	 * exception.
	 * 
	 * @param messageIn
	 *            {@link com.ibm.es.nuvo.common.Message Message} exception base
	 *            information.
	 * @param cause
	 *            Optional next-level {@link java.lang.Throwable Throwable}
	 *            exception.
	 */
	public GlobalConfigurationException(Message messageIn, Throwable cause)
	{
		// Both constructor arguments are passed straight to ExtendedException.
		super(messageIn, cause);
	}

	/**
	 * Constructs an instance of the GlobalConfigurationException with
	 * {@link com.ibm.es.nuvo.common.Message Message} formatted
	 * <CODE>message text</CODE>, containing <CODE>message number</CODE>
	 * identifier, <CODE>properties file</CODE> name, and replacement
	 * <CODE>parameters</CODE>.
	 * 
	 * @param messageIn
	 *            {@link com.ibm.es.nuvo.common.Message Message} exception base
	 *            information.
	 */
	public GlobalConfigurationException(Message messageIn)
	{
		// Only the message is passed on; no cause is attached.
		super(messageIn);
	}

	/**
	 * Constructs an instance of the GlobalConfigurationException with
	 * <CODE>message text</CODE> and next-level
	 * {@link java.lang.Throwable Throwable} exception.
	 * 
	 * @param messageStr
	 *            Base <CODE>message text</CODE> information.
	 * @param cause
	 *            Optional next-level {@link java.lang.Throwable Throwable}
	 *            exception.
	 */
	public GlobalConfigurationException(String messageStr, Throwable cause)
	{
		// The text is passed on without formatting, along with the optional cause.
		super(messageStr, cause);
	}

	/**
	 * Constructs an instance of the GlobalConfigurationException with a
	 * non-formatted <CODE>message text</CODE>.
	 * 
	 * @param messageStr
	 *            Base <CODE>message text</CODE> information.
	 */
	public GlobalConfigurationException(String messageStr)
	{
		// The text is used as given.
		super(messageStr);
	}

	/**
	 * Constructs an instance of the GlobalConfigurationException class with
	 * next-level {@link java.lang.Throwable Throwable} exception.
	 * 
	 * @param cause
	 *            Next-level {@link java.lang.Throwable Throwable} exception.
	 */
	public GlobalConfigurationException(Throwable cause)
	{
		// The text comes from ExtendedException's handling of the cause.
		super(cause);
	}

}
