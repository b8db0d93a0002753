package com.ibm.es.nuvo.indexer;

import java.util.Date;

/**
 * Contains statistics about the index
 * 
 */
public class IndexStatistics
{
	/** copyright text */
	private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    /** 
     * Collection name
     */
    private String printableCollectionName;
    /** 
     * Number of documents
     */
    private long numberOfDocuments;
    /**
     * Number of delete documents
     */
    private long numberOfDeletedDocuments = 0;
    /** 
     * Size of index
     */
    private long size;
    /**
     * When the index was updated
     */
    private Date updateTime;
    /**
     * boolean indicating Whether the index exists
     */
    private boolean exists = false;
    /**
     * The collection creation date
     */
    private long creationDate = 0;
    /**
     * committedSize
     */
    private long committedSize;
    
    // errors while get index statistics
    private StringBuffer errors = new StringBuffer();
    
    
    public IndexStatistics(String printableCollectionName) {
        this.printableCollectionName = printableCollectionName;
    }
    /**
     * The printable collection name
     * @return String value representing the collection name
     */
    public String getPrintableCollectionName() {
        return printableCollectionName;
    }
    
    
    /**
     * @return Returns the committedSize
     */
    public long getCommittedSize()
    {
        return committedSize;
    }
    /**
     * @param committedSize The committedSize to set
     */
    public void setCommittedSize(long committedSize)
    {
        this.committedSize = committedSize;
    }
    /**
     * The number of deleted documents in the index
     * @return A long value representing the number of deleted documents
     */
    public long getNumberOfDeletedDocuments()
    {
    	return numberOfDeletedDocuments;
    }
    
    /**
     * The number of documents in the index
     * @return  A long value representing the number of documents
     */
    public long getNumberOfDocuments() {
        return numberOfDocuments;
    }

    /** 
     * Sets the number of documents in the index
     * @param numberOfDocuments
     */
    public void setNumberOfDocuments(long numberOfDocuments) {
        this.numberOfDocuments = numberOfDocuments;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date date) {
        this.updateTime = date;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
	/**
	 * Sets the numberOfDeletedDocuments
	 * @param numberOfDeletedDocuments The numberOfDeletedDocuments to set
	 */
	public void setNumberOfDeletedDocuments(long numberOfDeletedDocuments)
	{
		this.numberOfDeletedDocuments = numberOfDeletedDocuments;
	}
    
	
	/**
     *
     * @return The collection creation date
     */
    public long getCreationDate() {
		return creationDate;
	}
    
	/**
     *
     * @param creationDate Sets the collection creation date
     */
    public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
    
    
    /**
     * Null input and whitespace-only input are ignored. Messages are appended with no separator,
     * so "a" followed by "b" reads "ab".
     */
    public void addErrorMessage(String info)
    {
        if ((info != null) && (!info.trim().equalsIgnoreCase("")))
        {
            errors.append(info);
        }
    }
    
    /**
     * Trims before testing, so errors made up only of whitespace count as none. errors is never
     * null after construction.
     */
    public boolean errorsExist()
    {
        if ((errors != null) && (!errors.toString().trim().equalsIgnoreCase("")))
        {
            return true;
        }
        return false;
    }
    
    public String getErrors()
    {
        return errors.toString();
    }
    
}
