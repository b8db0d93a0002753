/*
 * Common view of a per-document output message: severity type, chained messages, underlying
 * throwable and display key.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.Message;

import java.util.ArrayList;

public interface IOutputDocMessage {
	public IMessage.MessageType getType();
	public ArrayList<Message> getChainedMessages();
	public Throwable getMessage();
	public String getKey();
}
