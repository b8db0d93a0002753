package com.ibm.ecmts.constructor.service;

import com.ibm.ecmts.common.IMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * Filter service returns object holding the some attached content and the collection of
 * messages returned from the extraction.
 * Use cases:
 * 1. zip file containing list of with parsing errors .. Contents and Messages will NOT be empty
 * 2. zip file containing list of files, no errors, return list of contents, messages should be empty
 * 3. normal parsing return a single content, no messages
 *
 */
public class FilterServiceResult{

	// messages - document/embedded items level messages, could include severity 
	// 			e.g. INFO, WARNING, ERROR messages ...
	private List<IMessage> messages = null;
	
	// contents - returned extracted contents, (archive extracting could return collection of 
	//					extractedContent objects) 
	//	ExtractedContent contains the extracted text + name of the item 
	private List<ExtractedContent> contents = null;
	
	/**
	 * Both lists start empty, never null, so callers can iterate without checks.
	 */
	public FilterServiceResult() {
		super();
		contents = new LinkedList<ExtractedContent>();
		messages = new LinkedList<IMessage>();
	}

	/**
	 * Add message to the extracted results, (messages could include documents level
	 * if document was parsed sucessfully but with errros and multiple documents level
	 * in case of archive document)
	 * @param message
	 */
	public void addMessage(IMessage message){
		messages.add(message);
	}
	/**
	 * Return set of all extracted contents objects.
	 * @return Extracted contents 
	 */
	public List<ExtractedContent> getExtractedContents(){
		return contents;
	}
	
	/**
	 * Add an extracted content object to the result.
	 * @param content the extracted content to add
	 */
	public void addContent(ExtractedContent content){
		contents.add(content);
	}
	
	/**
	 * Return set of all messages related to parsing setup or document parsing.
	 * @return messages
	 */
	public List<IMessage> getMessages(){
		return messages;
	}
	
	/**
	 * Returns a new list, so changing it leaves the result's messages untouched; an unknown type
	 * gives an empty list.
	 */
	public List<IMessage> getMessagesByType(IMessage.MessageType type){
		List<IMessage> returnedMsgs = new LinkedList<IMessage>();
		
		for (IMessage msg : messages){
			// Types are compared by identity, which holds for enum constants.
			if (msg.getType() == type){
				returnedMsgs.add(msg);
			}
		}
		return returnedMsgs;
	}
}
