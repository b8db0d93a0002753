package com.ibm.ecmts.client.api;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * This class represent the output of the indexing process.
 *
 */
public class IndexingOutputMessage {

	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.  " +
		" US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract"+
		" with Example Corp.";
	
	private static final String sourceClass = IndexingOutputMessage.class.getName();
	private byte[] docId;
	private String msgId;
	private String msgTxt;
	private String collectionId;
	private int taskId;
	private IMessage.MessageType messageType;
	
	private static Hashtable <IMessage.MessageType, Short> messageTypesLevels = new Hashtable<IMessage.MessageType, Short>();
	
	static {
		for (IMessage.MessageType type : IMessage.MessageType.values()) {
			messageTypesLevels.put(type, (short) type.ordinal());
		}
	}
	
	public static short getMessageTypeLevel(IMessage.MessageType type) {
		// The level of a type is its place in MessageType, the order in which the server compares a
		// message's type with the level a subscriber asked for: it sends types of a level not above it.
		return messageTypesLevels.get(type);
	}

	/**
	 * Constructor for the IndexingOutputMessage object to be sent with regards to the doc process outcome
	 * 
	 * @param docId
	 * @param batchId
	 * @param msgId
	 * @param msgTxt
	 * @param type
	 */
	public IndexingOutputMessage(byte[] docId, int batchId, String msgId, String msgTxt, IMessage.MessageType type) {
		this.docId = docId;
		this.msgId = msgId;
		this.msgTxt = msgTxt;
		this.taskId = batchId;
		this.messageType = type;
		
	}
	

	/**
	 * Constructor for the IndexingOutputMessage object to be sent regarding the task information
	 * 
	 * @param Id
	 * @param type
	 */
	public IndexingOutputMessage(byte[] Id, IMessage.MessageType type) {
		
		
		// Only END_TASK is handled, by parsing the id bytes as a decimal task id written in UTF-8.
		// For any other type, both the type and the task id stay unset.
		switch (type) {
		case END_TASK:
			try {
				// Id bytes that are not a decimal integer make parseInt throw
				// NumberFormatException, and this catch does not handle it.
				this.taskId =(Integer.parseInt(new String (Id,"UTF-8")));
			} catch (UnsupportedEncodingException e) {}
			this.messageType = type;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Constructor for the IndexingOutputMessage object to be sent with a message to be displayed
	 * 
	 * @param msgTxt
	 * @param type
	 */
	public IndexingOutputMessage(String msgTxt, IMessage.MessageType type) {
		this.msgTxt = msgTxt;
		this.messageType = type;
		
		
	}


	public byte[] getDocId() {
		return docId;
	}



	public String getMsgId() {
		return msgId;
	}



	public String getMsgTxt() {
		return msgTxt;
	}

	

	public String getCollectionId() {
		return collectionId;
	}


	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}


	/**
	 * The batch id and the task id are stored in the same field.
	 */
	public int getBatchId() {
		return taskId;
	}

	/**
	 * get the task ID
	 * @return the task id
	 */
	public int getTaskId() {
		return taskId;
	}


	public IMessage.MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(IMessage.MessageType messageType) {
		this.messageType = messageType;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(messageType)
			.append(" [");
		if (msgId != null) {
			str.append("MsgId=")
				.append(msgId)
				.append(" ");
		}
		// A task id of 0 is treated as unset and left out of the output.
		if (taskId != 0) {
			str.append("TaskId=")
				.append(taskId)
				.append(" ");
		}
		if (docId != null && docId.length > 0) {
			str.append("DocId=")
				.append(InyoUtil.base64ToString(InyoUtil.idToString(docId)))
				.append(" ");
		}
		
		if (msgTxt != null && msgTxt.length() > 0) {
			str.append("MsgTxt=")
				.append(msgTxt);	
		}
		str.append("]");
		
		return str.toString();
	}

}
