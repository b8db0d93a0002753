package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps one Message with a caller-chosen type; unlike the error variant, a null type is stored as
 * given.
 */
public class InfoOutputDocMessage implements IOutputDocMessage, Serializable {
	private static final long serialVersionUID = -55563798878580205L;
	private IMessage.MessageType type;
	private Message message = null;
	
	public InfoOutputDocMessage (IMessage.MessageType type, Message message){
		super();
		this.type = type;
		this.message = message;
	}

	public IMessage.MessageType getType() {
		return type;
	}
	
	public void setType(IMessage.MessageType type) {
		this.type = type;
	}
	
	public ArrayList<Message> getChainedMessages() {
		ArrayList<Message> list = new ArrayList<Message>();
		// The chain is just the wrapped message, in a new one-element list on each call.
		list.add(this.message);
		return list;
	}

	public Throwable getMessage() {
		// Builds a fresh ExtendedException around the message on every call rather than reusing
		// one instance.
		return new ExtendedException(message);
	}

	public String getKey() {
		return this.message.getDisplayKey();
	}
}
