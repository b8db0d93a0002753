package com.ibm.es.nuvo.common;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.cache.CacheException;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.util.StringUtils;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message implements Serializable, IMessage
{
  private static final String copyright =
    "Acme Confidential OCO Source Materials" +
    " "+
    "\u00A9" + //Copyright glyph (c) (using unicode value instead)
    " Copyright Acme Inc. 2006, 2012.  " +
    " US Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Acme Inc.";

  private static String s_className = Message.class.getName();

  /**
   * The logger to be used for logging.
   */
  private final static Logger s_logger = Logger.getLogger(s_className);
  
  /**
   * The format for message keys.
   */
  private static final String MESSAGE_KEY_CONVENTION =
    "[a-zA-Z][0-9][0-9][0-9][0-9][EWI]\\..+";
  
  /**
   * The precompiled pattern used to check messages.
   */
  private static final Pattern MessageKeyPattern =
    Pattern.compile(MESSAGE_KEY_CONVENTION);
  
  private static final String MessageElement = "message";
  private static final String KeyElement = "key";
  private static final String ArgElement = "arg";
	
  /**
   * Product code placed in front of each display key.
   */
  public final static String PRODUCT_CODE = "IQQ";
  
  /**
   * Prefix of the names of the resource bundles for the product.
   */
  
  public final static String RESOURCE_BUNDLE_PREFIX = "com.ibm.es.nuvo.common.messages."+PRODUCT_CODE;

  /**
   * The message key for the default message.
   */
  private static final String DEFAULT_MESSAGE          = "G0001I.DEFAULT_MESSAGE";

  /**
   * The message key for the trace message.
   */
  public static final String TRACE_MESSAGE            = "G0002I.TRACE_MESSAGE";

  /**
   * The message key for the for exposing external information.
   */
  public static final String EXTERNAL_INFO_MESSAGE = "G0019I.EXTERNAL_INFO_MESSAGE";

  /**
   * The message key for external errors.
   */
  public static final String EXTERNAL_ERROR_MESSAGE = "G0020E.EXTERNAL_ERROR_MESSAGE";

  private static final long serialVersionUID = 7084319511074933149L;

  /**
   * The key for this message.
   */
  private String msgKey = DEFAULT_MESSAGE;
  /**
   * The type. Typically used to define an info, warning or error.
   */
  private MessageType type = null;
	
  /**
   * The message arguments
   */
  private ArrayList<Object> args = new ArrayList<Object>(4); // initial capacity of 4

	/**
	 * Default constructor.
	 *
	 */
	public Message()
	{
	}

	/**
	 * setKey replaces an empty or null key with the default key and clears any arguments.
	 */
	public Message(String key)
	{
		this.setKey(key);
	}
	/**
	 * Construct a message object specifying the key and optionally
	 * specifying each parameter.
	 * 
	 * @param key A key that is a lookup in the properties file.
	 * @param arguments Zero or more Objects that will be formatted into
	 * a string that can be the arguments specified in the
	 * properties file.
	 */
	public Message(String key, Object ... arguments)
	{
		this.setKey(key);
		// Arguments must be added after setKey, since setKey clears the list. Null entries in
		// arguments are added as "", so later arguments keep their placeholders.
		this.addArguments(arguments);
	}
	/**
	 * Constructor that initializes with a message. 
	 * 
	 * @param msg A filled out message to use for this message.
	 */
	public Message(Message msg)
	{		
		// setMessage appends to the arguments list, which is empty for a new object, so this gives
		// an exact copy of key, arguments and type.
		this.setMessage(msg);
	}
	/**
	 * Constructor that initializes with a throwable. 
	 * 
	 * @param throwable A throwable to use for this message.
	 */
	public Message(Throwable throwable)
	{
		this.setKey(EXTERNAL_ERROR_MESSAGE);
		this.addArgument((null == throwable) ? "" : throwable.toString()); //$NON-NLS-1$
	}
	/**
	 * Constructor that initializes with a logRecord. Logrecords are
	 * typically used by logger or tracer objects.
	 * 
	 * @param record A logger object to use for this message.
	 */
	public Message(LogRecord record)
	{
		// A record that carries an ExtendedException takes that exception's message; otherwise the
		// record's message text is used as the key and its parameters as arguments.
		Throwable thrown = record.getThrown();
		ExtendedException be = null;
		if (thrown instanceof ExtendedException)
			be = (ExtendedException)thrown;
		
		if (null == be)
		{
			this.setKey(record.getMessage());
			this.addArguments(record.getParameters());
		}
		else
		{
			this.setMessage(be.getNonLocalizedMessage());			
		}
	}
	/**
	 *  Determines if the key specifed within this message is valid based on
	 *  a regular expression.  The expression is evaluated against a pattern of:
	 *  [a-zA-Z][0-9][0-9][0-9][0-9][EWI]\\..+
	 *  Where the first character is the message type, 4 digits is the numeric ID
	 *  for the message, and the rest of the message is arbitrary text.
	 *  
	 *  @return boolean value indicating if the message is valid or not.
	 */
	public boolean isValid()
	{
		return isValid(msgKey);
	}
	/**
	 *  Determines if the key specfied is valid based on
	 *  a regular expression.  The expression is evaluated against a pattern of:
	 *  [a-zA-Z][0-9][0-9][0-9][0-9][EWI]\\..+
	 *  Where the first character is the message type, 4 digits is the numeric ID
	 *  for the message, and the rest of the message is arbitrary text.
	 *  
	 *  @param key The key to check
	 *  
	 *  @return boolean value indicating if the message key is valid or not.
	 */
	public static boolean isValid(String key)
	{
		// A null key is never valid; the pattern must match the whole key, for example
		// "G0007E.INVALID_ARGUMENT": a letter, four digits, E, W or I, a dot, then at least one
		// character.
		if (null == key)
			return false;
		Matcher matcher = MessageKeyPattern.matcher(key);
		return matcher.matches();
	}
	/**
	 * Sets this message with the data from the message passed in.
	 * @param msg A filled out message to use for msg object passed in.
	 */
	public void setMessage(Message msg)
	{
		if (null == msg)
			return;
		this.msgKey = msg.msgKey;
		// Arguments are appended, not replaced, so callers wanting a copy must start from an empty
		// message.
		args.addAll(msg.args);
		this.type = msg.getType();
	}
	/**
	 * Set the key.
	 * @param msgKey The key string to set.
	 */
	public void setKey(String msgKey)
	{
		if (msgKey == null || msgKey.length() <= 0)
			this.msgKey = DEFAULT_MESSAGE;
		else
			this.msgKey = msgKey;
		
		// Changing the key always drops the arguments, since they belong to the old key's text.
		this.args.clear();
	}  

	/**
	 * Get the key.
	 * @return The key string.
	 */
	public String getKey()
	{
		return this.msgKey;
	}  
	/**
	 * Gets the short form of the key.  This is the product code
	 * followed by the key up to the first period.
	 * For example suppose the key is 
	 * 
	 * I1234.TRACE_MESSAGE
	 * 
	 * The display key is then IQQI1234.
	 * 
	 * @return The display key.
	 */
	public String getDisplayKey()
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append(PRODUCT_CODE);
		
		// Get the key ... 
		String fullKey = this.getKey();
		
		// ... and strip off everything from the first period on.
		int dotIndex = fullKey.indexOf('.');
		// With no dot, the whole key follows the product code, for example "UNDEFINED_KEY" gives
		// "IQQUNDEFINED_KEY".
		if (dotIndex >= 0)
		{
			sb.append(fullKey.substring(0, dotIndex));
		}
		else
		{
			sb.append(fullKey);
		}
		
		return sb.toString();
	}
	/**
	 * Gets the name of the resource associated 
	 * with the first letter in this key.
	 * 
	 * @return The name of the resource bundle to use when resolving messages.
	 */
	public String getResourceBundleName()
	{
		// The bundle is chosen by the first letter of the key: "G0007E.X" uses the bundle name
		// ending in "IQQG". An empty key would throw here, but setKey never stores one.
		return Message.RESOURCE_BUNDLE_PREFIX + this.msgKey.charAt(0);
	}
	/**
	 * Loads the resource bundle for the given locale that is associated with this message.
	 * @return A resource bundle to use when resolving messages.
	 * @see Locale
	 */
      public ResourceBundle getResourceBundle(Locale locale)
      {
        if (null == locale)
        {
            locale = InyoConstants.LOG_LOCALE;
        }
        // Check the cache for the desired resource bundle
        ResourceBundleObjectCache.LookupKey key = new ResourceBundleObjectCache.LookupKey(this.getResourceBundleName(), locale);
        ResourceBundle resBundle = null;
        try
      {
          // A cache failure falls back to loading the bundle directly. ResourceBundle.getBundle
          // throws MissingResourceException if none is found, and that is not caught here.
          resBundle = ResourceBundleObjectCache.getObjectCache().get(key);
      }
        catch (CacheException e)
        {
            if (s_logger.isLoggable(Level.FINE))
            {
                Message msg = new Message("G0323W.FAILS_LOAD_RESOURCE_BUNDLE", key.getResourceBundleName(), key.getLocale().toString());	  //$NON-NLS-1$
                String msgStr = msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE);
                s_logger.log(Level.FINE, msgStr);
            }
            resBundle = ResourceBundle.getBundle(key.getResourceBundleName(), locale);
            try
            {
                // A failure to cache the bundle is ignored; the loaded bundle is still returned.
                ResourceBundleObjectCache.getObjectCache().put(key, resBundle);
            }
            catch (CacheException e1)
            {
            }
        }
        return resBundle;
      }
	
	/**
	 * Gets the text of this message from the resource bundle for the locale.
	 * 
	 * @param locale The locale to retrieve the message text from.
	 * @return The text for the message or null if not found.
	 */
	public String getText(Locale locale)
	{		
            String msgText = null;             				
            // If the key is valid.
            if (isValid())
            {
                // Only valid keys are looked up, so an invalid key always gives null.
                ResourceBundle resBundle = getResourceBundle(locale);
				// If the resource bundle was found.
				if (null != resBundle)
				{
					try
					{
						// Extract the text for the message.
						msgText = resBundle.getString(msgKey);
					}
					catch(MissingResourceException mre)
					{
						msgText = null;
					}
				}
			}		
             
			return msgText;
	}
	
	/**
	 * Loads the resource bundle specified for the locale.
	 * 
	 * @param key The key for the message.
	 * @param locale The locale to retrieve the message text from.
	 * @return The text for the message or null if not found.
	 */
	public static String getText(String key, Locale locale)
	 {
		return new Message(key).getText(locale);
	}
	
	/**
   * Formats an error message using the MessageFormat API.
   *
   * @return A formatted version of the text that the key and arguments point to.
   */
	public String getFormattedTextWithDisplayKey()
  {
    return getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE);
  }
  
	/**
   * Formats an error message using the MessageFormat API.
   *
   * @return A formatted version of the text that the key and arguments point to.
   */
	public String getFormattedTextWithDisplayKey(Locale locale)
  {
		StringBuilder sb = new StringBuilder(200);
		sb.append(getDisplayKey());
		sb.append(" "); //$NON-NLS-1$
		sb.append(this.getFormattedText(locale));
		return sb.toString();
  }
  
   /**
   * Formats an error message using the MessageFormat API
   * in the log locale.
   *
   * @return A formatted version of the text that the key and arguments point to.
   */
	@Override
	public String getFormattedText()
	{
  	return this.getFormattedText(InyoConstants.LOG_LOCALE);
	}
		
	/**
   * Formats an error message using the MessageFormat API.
   * If no text is found for the given locale, the default
   * locale and then English are tried.
   *
   * @return A formatted version of the text that the key and arguments point to.
   */
	public String getFormattedText(Locale locale)
	{
		String msgText = null;
		Message msgToUse = this;
		if (!isValid())
		{
			// An invalid key is shown through the external-error message, with this message's key
			// and arguments as its text.
			msgToUse = new Message(EXTERNAL_ERROR_MESSAGE);
			msgToUse.addArgument(this.toString());
		}
		
    // First attempt to use the same locale that the caller desires.
    if (null != locale)
    {
      msgText = msgToUse.getText(locale);
    }
		// If no text was found for the desired locale
		if (null == msgText)
		{
		  // Get the current default locale.
		  locale = Locale.getDefault();		  
		  // Lookup order: the requested locale, then the JVM default, then English. The locale
		  // that found the text is also used for number and date formatting.
		  msgText = msgToUse.getText(locale);
			if (null == msgText)
			{
				locale = Locale.ENGLISH;
				msgText = msgToUse.getText(locale);
			}
		}
		if (null != msgText)
		{
			MessageFormat msgFormat = new MessageFormat(msgText, locale);
			try
			{
				StringBuffer buffer = new StringBuffer(msgText.length());
				// MessageFormat throws IllegalArgumentException if an argument does not fit its
				// placeholder; that is treated as if no text was found.
				msgFormat.format(msgToUse.getArguments(), buffer, null);
				msgText = buffer.toString();
			}
			catch(IllegalArgumentException iae)
			{
				msgText = null;
			}
		}
		
    if (null == msgText)
    {//Ensure we have something ...
        // The result is never null: as a last resort it is the key followed by each argument in
        // brackets, for example "G0007E.INVALID_ARGUMENT [name]".
        msgText = msgToUse.toString();
    }
    
		return msgText;
	}

	/**
	 * Add an argument
	 * @param arg The argument to add.
	 */
	public void addArgument(long arg)
	{
	  args.add(arg);
	}
	/**
	 * Add an argument
	 * @param arg The argument to add.
	 */
	public void addArgument(Long arg)
	{
	  if (null == arg)
	    arg = 0L;
	  args.add(arg);
	}
	/**
	 * Add an argument
	 * @param arg The argument to add.
	 */
	public void addArgument(double arg)
	{
	  args.add(arg);
	}
	/**
	 * Add an argument
	 * @param arg The argument to add or 0.0 if a null is passed.
	 */
	public void addArgument(Double arg)
	{
		if (null == arg)
			arg = 0.0;
	  args.add(arg);
	}	
	/**
	 * Add an argument
	 * @param arg The argument to add or "" if a null is passed.
	 */
	public void addArgument(String arg)
	{
		if (null == arg)
			arg = ""; //$NON-NLS-1$
	  args.add(arg);
	}
	/**
	 * Add an argument
	 * @param arg The argument to add.
	 */
  public void addArgument(Object arg)
	{	
	
    if (arg == null)
    {
      addArgument(""); //$NON-NLS-1$
    }
    else
    {
    	if (arg instanceof Double)
    		addArgument((Double)arg);
    	else if (arg instanceof Long)
    		addArgument((Long)arg);
    	else if (arg instanceof String)
    		addArgument(StringUtils.setFixedLength((String) arg, 1000));
    	else
    		addArgument(StringUtils.setFixedLength(arg.toString(), 1000));
    }
	}
	
	/**
	 * Adds the parameters to the message.
	 * @param arguments The parameters to add to this message.
	 * Null entries are added as "".
	 */
	public void addArguments(Object[] arguments)
	{
		if (null == arguments)
			return;
		for (int i = 0; i < arguments.length; i++)
		{
			// Null entries are turned into "", so the arguments after them keep their positions.
			if (arguments[i] != null)
			{
				addArgument(arguments[i]);
			}
			else
			{
				addArgument(""); //$NON-NLS-1$
			}
		}
	}
	/**
	 * Gets the internal arguments of the message that can be used
	 * to format the text.
	 * @return The arguments of this message.
	 */
	public Object[] getArguments()
	{
	  return args.toArray();
	}
	/**
	 *  Appends to a string buffer the contents in some readable format
	 *  @param toAppend The buffer to append to.
	 */
	public StringBuffer toString(StringBuffer toAppend)
	{
		toAppend.append(msgKey);
		Object[] params = this.getArguments();
		if (null != params)
		{
			for (int i = 0; i < params.length; i++)
			{
				toAppend.append(' ');
				toAppend.append('[');
				toAppend.append((null == params[i]) ? "" : params[i].toString()); //$NON-NLS-1$
				toAppend.append(']');
			}
		}
		return toAppend;
	}
	/**
   * Places the entire message in a readable string format for logging
   * 
   * @return A string for easier viewing of the entire message
   */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		return this.toString(buffer).toString();
	}
	/**
	 * Returns true if the message is equal to this one.
	 * 
	 * @param otherMsg The other message to compare
	 * @return boolean value indicating if the messages 
	 * are the same
	 */
	public boolean equalMsg(Message otherMsg)
	{
		boolean equal=false;
		String otherMsgKey = (otherMsg == null) ? null : otherMsg.getKey();
		if (otherMsg != null && msgKey != null && otherMsgKey != null && msgKey.equals(otherMsgKey))
		{
			Object[] myParams = getArguments();
			Object[] otherParms = otherMsg.getArguments();
			if ((myParams != null && otherParms != null) && (myParams.length == otherParms.length))
			{
				equal=true;
				for (int i=0; i<myParams.length && equal; i++)
				{
					// Arguments are never null, since every addArgument overload replaces null, so
					// this call cannot fail on a null element.
					equal=myParams[i].equals(otherParms[i]);
				}					
			}
			else if ((myParams == null) && (otherParms == null))
			{
				equal=true;
			}				
		}
		return equal;
	}
	public void writeTo(XMLTagger xmlTagger)
	{
		xmlTagger.startElement(MessageElement);
		xmlTagger.startElement(KeyElement);
		xmlTagger.writeText(this.getKey());
		xmlTagger.endElement(KeyElement);
		if (args != null && args.size() > 0)
		{
			for (int i=0; i<args.size(); i++)
			{
				xmlTagger.startElement(ArgElement);
				// Each argument is written as its toString text, so numbers lose their type in the
				// XML.
				xmlTagger.writeText(args.get(i).toString());
				xmlTagger.endElement(ArgElement);
			}
		}		
		xmlTagger.endElement(MessageElement);
	}
	/**
	 * Clears the arguments out of the message.
	 *
	 */
	public void clearArguments()
	{
		args.clear();
	}
	public static void main(String[] args)
	{
		Message msg = new Message();
		msg.setKey(DEFAULT_MESSAGE);
		msg.setKey(TRACE_MESSAGE);
		msg.setKey("UNDEFINED_KEY"); //$NON-NLS-1$
	}

	/**
	 * Set the message type which is typically an enum defining
	 * info, warning or error.
	 * 
	 * @param type The type of this message.
	 * @see IMessage
	 */
	public void setType(MessageType type)
	{
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecmts.common.IMessage#getType()
	 */
	@Override
	public IMessage.MessageType getType()
	{
		return this.type;
	}

	@Override
	public String getMessageCode() {
		return getKey();
	}

}
