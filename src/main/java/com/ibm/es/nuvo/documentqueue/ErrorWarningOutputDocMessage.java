/*
 * Output-document message wrapping a throwable as an error or warning, with ERROR as the default
 * type. The type may come from an extended exception's own message; chained messages and the key
 * are derived from the throwable on request.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.Serializable;
import java.util.ArrayList;

public class ErrorWarningOutputDocMessage implements IOutputDocMessage, Serializable {
    /**
     * Returned by getKey when the wrapped throwable is not an ExtendedException.
     */
    private static final String UNDEFINED_MESSAGE_KEY = "UNDEFINED_MESSAGE_KEY"; //$NON-NLS-1$

    private static final long serialVersionUID = 6880899515111796491L;
    private IMessage.MessageType type = IMessage.MessageType.ERROR;
	private Throwable message = null;
	
	/**
	 * Convenience constructor to make it simpler to feed exceptions.
	 */
	public ErrorWarningOutputDocMessage (ExtendedException message) {
		super();
		
		this.message = message;
		
		// Keeps the ERROR default when the exception or its message type is missing.
		if(message != null && message.getExtendedMessage() != null) {
			IMessage.MessageType newType = message.getExtendedMessage().getType();
		
			if(newType != null) {
				this.type = newType;
			}
		}
	}
	
	public ErrorWarningOutputDocMessage (IMessage.MessageType type, Throwable message){
		super();
		
		// A null type keeps the current type; setType follows the same rule.
		if(type != null) {
			this.type = type;
		}
		
		this.message = message;
	}

	public IMessage.MessageType getType() {
		return type;
	}
	
	public void setType(IMessage.MessageType type) {
		if(type != null) {
			this.type = type;
		}
	}
	
	public Throwable getException() {
		return message;
	}

	public ArrayList<Message> getChainedMessages() {
		ArrayList<Message> chainedMessages = new ArrayList<Message>();
		if (message instanceof ExtendedException)
			chainedMessages.addAll(((ExtendedException)message).getChainedMessages());
		else {
			//generate chained messages
            Throwable thrown = message.getCause();
            ExtendedException ee;
            // Walks the causes below the wrapped throwable, so the top one adds no message; a
            // plain cause is rewrapped from its toString, keeping stack trace and next cause. E.g.
            // A→B(plain)→C(extended) yields messages for B and C.
            while (null != thrown) {
                ee = null;
                if (!(thrown instanceof ExtendedException)) {
                    ee = new ExtendedException (thrown.toString());
                    ee.setStackTrace(thrown.getStackTrace());
                    ee.initCause(thrown.getCause());
                    thrown = ee;
                } else
                    ee = (ExtendedException) thrown;
                chainedMessages.add( ee.getExtendedMessage() );
                thrown = ee.getCause();
            }
		}
		return chainedMessages;
	}

	public void setMessage(ExtendedException message) {
		this.message = message;
	}

	public Throwable getMessage() {
		return message;
	}

	/**
	 * Only an ExtendedException has a display key; any other throwable gets the placeholder.
	 */
	public String getKey() {
		if (message instanceof ExtendedException)
			return ((ExtendedException)message).getExtendedMessage().getDisplayKey();
		else
			return UNDEFINED_MESSAGE_KEY;
	}
}
