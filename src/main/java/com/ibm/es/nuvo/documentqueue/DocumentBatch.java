package com.ibm.es.nuvo.documentqueue;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * A collection's list of documents, with the configuration timestamp and per-constructor
 * timestamps that go with it. The objects passed to set are kept as they are.
 */
public class DocumentBatch
implements Serializable
{
	static private final long serialVersionUID = -3224494584947904135L;
	static private final String copyright = Messages.copyright;
	
	/**
	 * The list of the documents in the batch.
	 */
	private LinkedList list;
	
	private String collectionId;

	private Date collectionConfigTimestamp;
	
	private Hashtable<String, Date> constructorsTimestap;
	
	/**
	 * Sets this batch of documents.
	 * @param list linked list of documents in the batch.
	 */
	public void set(String collectionId, LinkedList list, Date collConfigTimestamp, Hashtable<String, Date> constructorsTimestap) {
		this.collectionId = collectionId;
		this.list = list;
		this.collectionConfigTimestamp = collConfigTimestamp;
		this.constructorsTimestap = constructorsTimestap;
	}
	
	/**
	 * Returns the batch of documents.
	 * @return linked list of documents in the batch.
	 */
	public LinkedList getList() {
		return list;
	}
	
	public String getCollectionId() {
		return collectionId;
	}
	
	public Date getCollectionConfigTimestamp() {
		return this.collectionConfigTimestamp;
	}
	
	public Hashtable<String, Date> getConstructorsTimestamp() {
		return this.constructorsTimestap;
	}
}
