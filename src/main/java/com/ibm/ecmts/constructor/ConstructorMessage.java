/*
 * A message that holds its own key, already-localized text and type, instead of looking text up by
 * key. The constructors fill these fields from a key, another ConstructorMessage, an IMessage, a
 * throwable or a log record. The text getters return the stored text whatever locale is asked for.
 * setKey replaces a null or empty key with DEFAULT_MESSAGE. When no text is stored, toString falls
 * back to the key followed by each argument in brackets.
 */
package com.ibm.ecmts.constructor;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.util.Locale;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ConstructorMessage extends Message {

	private static final String copyright = "Acme Corp Confidential OCO Source Materials \u00a9 Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
	
	private static String s_className = ConstructorMessage.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private static final long serialVersionUID = 7084319511074933149L;
	
	public static final String DEFAULT_MESSAGE = "DEFAULT_CONSTRUCTOR_MESSAGE";
    
	/**
	 * Starts as DEFAULT_MESSAGE, so a message built without a key still reports one.
	 */
	private String msgKey = DEFAULT_MESSAGE;
	
	private IMessage.MessageType type = null;
	
	/**
	 * Stays null unless a constructor or setMessage sets it; a null text makes toString fall back
	 * to the key and arguments, and makes equalMsg return false.
	 */
	private String localizedMessage = null;
	
	public ConstructorMessage() {
    }
	
	public ConstructorMessage(String key) {
		setKey(key);
	}
	
	public ConstructorMessage(String key, String message) {
		setKey(key);
		localizedMessage = message;
	}
	
	public ConstructorMessage(String key, String message, IMessage.MessageType type) {
		setKey(key);
		localizedMessage = message;
		this.type = type;
	}
	
	public ConstructorMessage(ConstructorMessage msg) {
		setMessage(msg);
	}
	
	/**
	 * A null throwable adds an empty string, so exactly one argument is added in both cases.
	 */
	public ConstructorMessage(Throwable throwable) {
		setKey(DEFAULT_MESSAGE);
		addArgument(null == throwable ? "" : throwable.toString());
	}
	
	public ConstructorMessage(LogRecord record) {
		Throwable thrown = record.getThrown();
		ExtendedException be = null;
		// A null thrown value fails instanceof, so it takes the key path below.
		if ( thrown instanceof ExtendedException ) {
			be = (ExtendedException)thrown;
		}
		
		if ( null == be )  {
			// A null or empty record message becomes DEFAULT_MESSAGE through setKey.
			setKey(record.getMessage());
			addArguments(record.getParameters());
		} else {
			setMessage(be.getNonLocalizedMessage());
		}
	}
	
	public ConstructorMessage(IMessage message) {
		// Fields are assigned directly rather than through setKey, so a null or empty code from
		// the IMessage is kept as is.
		localizedMessage = message.getFormattedText();
		msgKey = message.getMessageCode();
		type = message.getType();
	}
    
    /**
     * Checks that this message has a valid key.
     */
    @Override
	public boolean isValid() {
        return isValid(msgKey);
    }
	
	public void setMessage(ConstructorMessage msg) {
		// A null source leaves this message unchanged; only key, text and type are copied, not
		// arguments.
		if(null == msg) return;
		msgKey = msg.msgKey;
		localizedMessage = msg.localizedMessage;
		type = msg.type;
	}
	
	@Override
	public void setKey(String key) {
        if(key != null && key.length() > 0) {
		msgKey = key;
	}
	else {
		msgKey = DEFAULT_MESSAGE;
	}
	}

	@Override
	public String getKey() {
		return msgKey;
	}

	@Override
	public String getDisplayKey() {
		return msgKey;
	}
    
    /**
     * Gets the localized message text; the locale is ignored.
     */
    @Override
	public String getText(Locale locale) {
		// Returns null when no text was stored.
		return localizedMessage;
    }
    
    /**
     * Not supported.
     */
    public static String getText(String pMsgKey, Locale locale) {
        throw new UnsupportedOperationException( );
    }
    
	@Override
	public String getFormattedTextWithDisplayKey() {
		return getFormattedTextWithDisplayKey(Locale.getDefault());
	}
	
	@Override
	public String getFormattedTextWithDisplayKey(Locale locale) {
        // Example: key "K1" with text "hello" gives "K1 hello"; null text gives "K1 " with a
        // trailing space; text starting with "IQQ" is returned alone.
        StringBuilder sb = new StringBuilder(200);
        // getFormattedText may return null, in which case only the display key is produced.
        String text = getFormattedText(locale);
        if (null == text || !text.startsWith("IQQ")) { // text already prefixed with IQQ gets no display key
            sb.append(getDisplayKey());
            sb.append(" ");
        }
        if (null != text) {
            sb.append(text);
        }
        return sb.toString();
	}
	
	@Override
	public String getFormattedText() {
		return getFormattedText(Locale.getDefault());
	}
    
	@Override
	public String getFormattedText(Locale locale) {
        return localizedMessage;
    }
	
	@Override
	public StringBuffer toString(StringBuffer toAppend) {
		
		// Example: key K with arguments "a" and null gives "K [a] []".
		toAppend.append(msgKey);
		Object[] params = getArguments();
        if(null != params) {
            for(int i=0; i < params.length; i++) {
                toAppend.append(' ');
                toAppend.append('[');
                toAppend.append(null == params[i] ? "" : params[i].toString());
                toAppend.append(']');
            }
        }
        
        return toAppend;
	}	
    
    @Override
	public String toString() {
        // Falls back to the key and arguments when no localized text was set.
        String text = getFormattedText();
        return null == text ? toString(new StringBuffer()).toString() : text;
    }
	
	/**
	 * Check that the message code and extracted text are the same
	 * as the supplied message
     * @param otherMsg The comparison message.
     * @return true - equal; false - not equal.
     */
	@Override
	public boolean equalMsg(Message otherMsg) {
		boolean equal=false;
		if(otherMsg == null)
			return equal;
		String otherMsgKey=otherMsg.getKey();
		// For another ConstructorMessage this is its stored text, in any locale.
		String otherLocalizedMessage=otherMsg.getFormattedText();

		// Both texts must be non-null, so two messages with the same key but no text are never
		// equal.
		if(otherMsg != null && msgKey!=null && otherMsgKey!=null && msgKey.equals(otherMsgKey)
				&& localizedMessage!=null && otherLocalizedMessage!=null
				&& localizedMessage.equals(otherLocalizedMessage))
			return true;

		return equal;
	}
	@Override
	public void setType(IMessage.MessageType type) {
		this.type = type;
	}
	@Override
	public IMessage.MessageType getType() {
		return this.type;
	}
	@Override
	public String getMessageCode() {
		// The code is the key, so it is DEFAULT_MESSAGE when no usable key was set.
		return getKey();
	}
	
}
