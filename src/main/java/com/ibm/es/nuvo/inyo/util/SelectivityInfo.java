package com.ibm.es.nuvo.inyo.util;

/**
 * The Class SelectivityInfo.
 */
public class SelectivityInfo
{
	
	/** The copyright. */
	private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Corp. 2006, "
				+ "2012.   US Government Users Restricted Rights - Use, "
				+ "duplication or disclosure restricted by GSA ADP Schedule "
				+ "Contract with Acme Corp.";
	/** The source class. */
	private final static String sourceClass = SelectivityInfo.class.getName();

  
  /** The estd results. */
  private int estdResults;
  
  /** The total docs. */
  private int totalDocs;

	/**
	 * Instantiates a new selectivity info.
	 * 
	 * @param estdResults
	 *            the estd results
	 * @param totalDocs
	 *            the total docs
	 */
	public SelectivityInfo(int estdResults, int totalDocs)
	{
	  InyoTracer.entering(sourceClass, "SelectivityInfo");
		this.estdResults = estdResults;
		this.totalDocs = totalDocs;
    InyoTracer.exiting(sourceClass, "SelectivityInfo");

	}

	/**
	 * Gets the estimated results of a search.
	 * 
	 * @return 
	 *         Returns the estimated number of results.
	 */
	public int getEstimatedResults() {
		// Only entry is traced; the getter returns without an exiting call.
		InyoTracer.entering(sourceClass, "getEstimatedResults");
		return estdResults;
	}

	/**
	 * Gets the total results of a search.
	 * 
	 * @return 
	 *         total number of results.
	 */
	public int getTotalDocs() {
		InyoTracer.entering(sourceClass, "getTotalDocs");
		return totalDocs;
	}
    
   /**
    * Gets the estimated search cost, which is always 1.
    * 
    * @return 
    *         the estimated cost
    */
  public int getEstimatedCost() 
  {
    // A constant cost, independent of the estimates and document count.
    return 1;
  }
}
