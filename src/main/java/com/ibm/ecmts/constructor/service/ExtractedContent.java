/*
 * Presents a window of a shared StringBuilder, given by start and length, as one named item of
 * extracted text with its messages. getContent and getFilteredContent each build their stream on
 * the first call and return that same object afterwards. A second reader therefore gets a stream
 * that may already be consumed, and the replacement passed on later getFilteredContent calls has
 * no effect.
 */
package com.ibm.ecmts.constructor.service;

import com.ibm.ecmts.common.IMessage;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * ExtractedContent returned from a filter service, includes extracted text, name and set
 * of messages.
 *
 */
public class ExtractedContent {

	private String name = null;
	/**
	 * Not copied; other contents from the same extraction may share this builder.
	 */
	private StringBuilder content = null;
	private List<IMessage> messages = null;
	private int start = 0;
	private int length = 0;
	private XMLFilteredInputStream filteredXMLInputStream = null;
	private InputStream inputStream = null;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public InputStream getContent() throws UnsupportedEncodingException {
		if (inputStream == null) {
			inputStream = new StringBuilderToUTF8FilteredInputStream(this.content, start, length);
		}
		return inputStream;
	}
	public InputStream getFilteredContent(char replacement) throws UnsupportedEncodingException {
		if (filteredXMLInputStream == null) {
			filteredXMLInputStream = new XMLFilteredInputStream(this.content, start, length, replacement);
		}
		return filteredXMLInputStream;
	}
	/**
	 * Replacing the builder does not change a stream already created and cached.
	 */
	public void setContent(StringBuilder content) {
		this.content = content;
	}
	public List<IMessage> getMessages() {
		return messages;
	}
	public void setMessages(List<IMessage> messages) {
		this.messages = messages;
	}


	/**
	 * start and length are stored unchecked, and messages starts as an empty list.
	 */
	public ExtractedContent(String name, StringBuilder content, int start, int length){
		super();

		this.start = start;
		this.length = length;
        this.name = name;
        this.content = content;
        messages = new LinkedList<IMessage>();
    }

	/**
	 * The given list is stored as is, so a null argument leaves messages null.
	 */
	public ExtractedContent(String name, StringBuilder content, int start, int length, List<IMessage> messages){
		super();

		this.start = start;
		this.length = length;
        this.name = name;
        this.content = content;
        this.messages = messages;
    }
}
