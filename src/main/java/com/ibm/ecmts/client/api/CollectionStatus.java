/*
 * Carries the status figures reported for one collection's index, filled through the setters and
 * read back through the getters or as one line from toString.
 */
package com.ibm.ecmts.client.api;

import java.util.Date;

/**
 * <pre>
 * Contains status information on the indexed data for a specific collection:
 * </pre>
 */
public class CollectionStatus 
{


	private static final String copyright = 
		"IBM Confidential " +                             //$NON-NLS-1$
		"OCO Source Materials " +                         //$NON-NLS-1$
		"\u00A9 Copyright IBM Corp. 2006, 2012." + //$NON-NLS-1$
		"   " +                                           //$NON-NLS-1$
		"US Government Users Restricted Rights - " +      //$NON-NLS-1$
		"Use, duplication or disclosure restricted " +    //$NON-NLS-1$
		"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	
	//long committedSize which reflects the committed size of collection
	//String message reflects the status content, might be some type of error message 
	private long committedSize;
	/**
	 * Status text for the collection, possibly an error or warning; it stays null unless
	 * setMessage is called.
	 */
	private String message;

	public long getCommittedSize() {
		return committedSize;
	}

	public void setCommittedSize(long committedSize) {
		this.committedSize = committedSize;
	}
	
	private String id;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getNumberOfDocs() {
		return numberOfDocs;
	}

	public void setNumberOfDocs(long numberOfDocs) {
		this.numberOfDocs = numberOfDocs;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public long getNumberOfDeletedDocs() {
		return numberOfDeletedDocs;
	}

	public void setNumberOfDeletedDocs(long numberOfDeletedDocs) {
		this.numberOfDeletedDocs = numberOfDeletedDocs;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}
	
	/**
	 * Index size in bytes, as labelled by toString, kept beside the separate committedSize figure.
	 */
	private long size;
	private long numberOfDocs;
	private long numberOfDeletedDocs;
	/**
	 * Left null until setCreationDate is called, in which case toString prints "null" for it.
	 */
	private Date creationDate; 
	
	/**
	 * Concatenates every field in a fixed order; long fields that were never set print as 0 and
	 * object fields as null, and the Date is printed with its own toString.
	 */
	public String toString()
	{
		String val;
		
		val = "CollectionStatus [id=" +       id + 
			", size (bytes)=" +               size +
			", numberOfDocs=" +               numberOfDocs +
			", numberOfDeletedDocs=" +        numberOfDeletedDocs +
			", creationDate=" +               creationDate + 
			", committedSize (bytes)=" +      committedSize +
			", error/warning message=" +      message +
			"]";   //$NON-NLS-1$  
			
		return val;
	}
	
}
