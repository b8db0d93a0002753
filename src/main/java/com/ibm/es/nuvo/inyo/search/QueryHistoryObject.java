/*
 * Records what is known about one query run: a key made from collection id, text and last result
 * index, plus commit point, creation time, last result document id, result count and whether
 * results are exhausted, with all but key and result count changeable through setters.
 */
package com.ibm.es.nuvo.inyo.search;

import java.util.Date;

public class QueryHistoryObject
{
	private QueryHistoryKey 	key;
	private boolean 			sortedResult;
	private long 				commitPoint; 
	private Date 				dateTime;
	private int 				lastResultDocId;
	private boolean				resultsExhausted;
	private int					numberOfResultsFound;

	public QueryHistoryObject(String collectionId, String text, int lastResultIndex, 
			long commitPoint, int lastDodId,int numOfResultsFound)
	{
		// The key has no setter, so its three parts stay fixed for the object's life.
		this.key = new QueryHistoryKey(collectionId, text, lastResultIndex );
		this.sortedResult = false;
		this.commitPoint = commitPoint;
		// Stamped with the construction time; setDateTime can replace it later.
		this.dateTime = new Date();
		this.lastResultDocId = lastDodId;
		// Starts false, like sortedResult; only setResultsExhausted changes it.
		this.resultsExhausted = false;
		this.numberOfResultsFound = numOfResultsFound;
		return ;
	}

	public boolean isSortedResult ()
	{
		return sortedResult;
	}

	public void setSortedResult (boolean sortedResult)
	{
		this.sortedResult = sortedResult;
	}

	public long getCommitPoint ()
	{
		return commitPoint;
	}

	public void setCommitPoint (long commitPoint)
	{
		this.commitPoint = commitPoint;
	}

	public Date getDateTime ()
	{
		return dateTime;
	}

	public void setDateTime (Date dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getLastResultDocId()
	{
		return lastResultDocId;
	}

	public void setLastResultDocId(int lastResultDocId)
	{
		this.lastResultDocId = lastResultDocId;
	}

	public QueryHistoryKey getKey ()
	{
		return key;
	}


	public int getNumberOfResultsFound()
	{
		return numberOfResultsFound;
	}

	public boolean isResultsExahusted ()
	{
		return resultsExhausted;
	}

	public void setResultsExhausted (boolean exhausted)
	{
		this.resultsExhausted = exhausted;
	}
	
}
