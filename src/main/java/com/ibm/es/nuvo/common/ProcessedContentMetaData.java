package com.ibm.es.nuvo.common;

import com.ibm.ecmts.common.FormattedMessage;
import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Contains metadata about the processed content, like name of the content,
 * offset, length and messages.
 * 
 */
public class ProcessedContentMetaData {

    /**
     * Name of the processed content.
     */
    private String name = null;

    /**
     * Starting position of the processed data within the actual content. This
     * value is 0 index based.
     */
    private long offSet;
    
    /**
     * Length of the processed data.
     */
    private long length;

    /**
     * A list of messages generated after processing data.
     */
    private List<IOutputDocMessage> messages = null;

    /**
     * Constructor for ProcessedContentMetaData.
     */
    public ProcessedContentMetaData() {
        // Creates the message list; the three-argument constructor starts here too.
        messages = new LinkedList<IOutputDocMessage>();
    }

    /**
     * Constructor for ProcessedContentMetaData.
     * 
     * @param name
     *            Name of the processed content.
     * @param offSet
     *            Start position index of the processed data. The value is 0
     *            based
     * @param length
     *            Length of the processed data
     */
    public ProcessedContentMetaData(String name, long offSet, long length) {
        this();
        this.name = name;
        this.offSet = offSet;
        this.length = length;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the offSet.
     */
    public long getOffSet() {
        return offSet;
    }

    /**
     * Sets the offSet of the processed data. The value should use 0 index based
     * offset.
     * 
     * @param offSet
     *            The offSet to set.
     */
    public void setOffSet(long offSet) {
        this.offSet = offSet;
    }

    /**
     * @return Returns the length.
     */
    public long getLength() {
        return length;
    }

    /**
     * @param length
     *            The length to set.
     */
    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Gets the list of message.
     * 
     * @return messages, which has list of messages.
     */
    public List<IOutputDocMessage> getMessages() {
        return messages;
    }
    
    /**
     * Gets the localized list of message.
     * 
     * @return messages, which has list of messages.
     */
    public List<IMessage> getMessages(Locale locale) {

        List<IMessage> localizedMsgs = new LinkedList<IMessage>();
        // The chained messages of each message are joined into one text, with a separator between
        // items but not after the last. For example, three chained messages give two separators.
        for (IOutputDocMessage msg : messages) {
            List<Message> subList = msg.getChainedMessages();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < subList.size(); i++) {
                sb.append(subList.get(i).getFormattedTextWithDisplayKey(locale));
                if (i < subList.size() - 1) {
                    // Falls back to "\r\n" when the line.separator property is not set.
                    sb.append(System.getProperty("line.separator", "\r\n"));
                }
            }
            // Wraps the joined localized text together with the original message's type, key and
            // message.
            FormattedMessage message = new FormattedMessage(sb.toString(), msg.getType(), msg.getKey(), msg.getMessage());
            localizedMsgs.add(message);
        }
        return localizedMsgs;
    }

    /**
     * Sets the list of messages.
     * 
     * @param messages
     *            The messages to set.
     */
    public void setMessages(List<IOutputDocMessage> messages) {
        this.messages = messages;
    }

}
