/*
 * Keeps a bounded set of query parameters ranked by a score, holding either the highest or the
 * lowest scores seen so far. Callers feed pairs through put, and each pair goes into a TreeMap
 * whose keys are score entries ordered by score. Once the map holds maxSize entries, each new pair
 * competes only with the current weakest entry, which is the smallest key in max mode and the
 * largest key in min mode. buildCandidateCollection then returns the surviving parameters in
 * ascending score order.
 */
package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.inyo.search.QueryParameters;

import java.util.Collection;
import java.util.TreeMap;

/**
*
* CandidateListBuilder for building a sorted collection of query parameters by score
*
*/
public class CandidateListBuilder 
{
	/**
	 * Keys order the map by score and map back to the same QueryParameters they wrap, so the
	 * values come out ranked by score.
	 */
	private TreeMap<CandidateScoreEntry, QueryParameters> sortedCandidateMap;
	private int maxSize;
	private boolean maxList;
	
	/**
	 * constructor for CandidateListBuilder
	 * @param maxSize
	 * 			maximum number of query parameters in sorted collection
	 * @param maxList
	 * 			if true, create a list with top maxSize query parameters with highest score
	 * 			if false, create a list with top maxSize query parameters with lowest score
	 */
	public CandidateListBuilder(int maxSize, boolean maxList)
	{
		// A zero or negative capacity is raised to 1, so a full map always has a first and a last
		// key to compare against.
		if(maxSize <= 0)
			this.maxSize = 1;
		else
			this.maxSize = maxSize;
		sortedCandidateMap = new TreeMap<CandidateScoreEntry, QueryParameters>();
		this.maxList = maxList;
	}
	
	/**
	 * 
	 * Put a new queryParameters, score pair into builder.  
	 * The builder will decide whether the term will be added to the sorted collection.
	 * 
	 * @param queryParameters
	 * 			input query parameters
	 * @param score
	 * 			input score
	 */
	public void put(QueryParameters queryParameters, double score)
	{
		// Below capacity every pair is inserted; a pair whose key compares equal to an existing
		// key replaces that key's value, so the size does not grow.
		if(sortedCandidateMap.size() < maxSize)
			sortedCandidateMap.put(new CandidateScoreEntry(queryParameters, score), queryParameters);
		else
		{
			CandidateScoreEntry removeObj = null;
			// In max mode the smallest key is the weakest entry; in min mode the largest key is.
			if(maxList)
			{
				removeObj = sortedCandidateMap.firstKey();
				// The new score must be strictly greater, so a tie with the lowest score leaves
				// the map unchanged; e.g. with a lowest score of -19, a new score of 5 evicts it.
				if(removeObj.getScore() < score)
				{
					sortedCandidateMap.remove(removeObj);
					sortedCandidateMap.put(new CandidateScoreEntry(queryParameters, score), queryParameters);
				}
			}
			else
			{
				removeObj = sortedCandidateMap.lastKey();
				// The new score must be strictly smaller than the current highest, e.g. 59
				// replaces 85, while 155 is dropped.
				if(removeObj.getScore() > score)
				{
					sortedCandidateMap.remove(removeObj);
					sortedCandidateMap.put(new CandidateScoreEntry(queryParameters, score), queryParameters);
				}
			}
		}
	}
	
	/**
	 * Return the qualified sorted query parameters collection 
	 * 
	 * @return
	 * 		Return the qualified sorted query parameters collection  
	 */
	public Collection<QueryParameters> buildCandidateCollection()
	{
		// The values come back in ascending score order even in max mode, and TreeMap.values is a
		// live view, so later puts change what the caller sees.
		return sortedCandidateMap.values();
	}
	

    /**
    *
    * CandidateScoreEntry for holding the query parameters and score
    *
    */
	class CandidateScoreEntry implements Comparable<CandidateScoreEntry>
	{
	    /**
	     * The score is held as a Double so compareTo can use Double.compareTo.
	     */
	    private QueryParameters queryParameters; 
	    private Double score;   

	    @Override
	    public String toString()
	    {
	        StringBuilder builder = new StringBuilder();

	        builder.append("[Query="); 
	        builder.append(queryParameters.getQueryString());
	        builder.append(", score="); 
	        builder.append(score);
	        builder.append("]");

	        return builder.toString();
	    }

	    public CandidateScoreEntry(QueryParameters term, double score)
	    {
	        this.queryParameters = term;
	        this.score = new Double(score);
	    }

	    public QueryParameters getQueryParameters()
	    {
	        return queryParameters;
	    }

	    public void setQueryParameters(QueryParameters term)
	    {
	        this.queryParameters = term;
	    }

	    public double getScore()
	    {
	        return score;
	    }

	    public void setScore(double score)
	    {
	        this.score = new Double(score);
	    }

	    @Override
	    public int hashCode()
	    {
	        final int prime = 31;
	        int result = 1;
	        // Mixes in the enclosing builder's hash, which depends only on maxSize and maxList.
	        result = prime * result + getOuterType().hashCode();
	        result = prime * result + ((queryParameters == null) ? 0 : queryParameters.hashCode());
	        result = prime * result + ((score == null) ? 0 : score.hashCode());
	        return result;
	    }

	    @Override
	    public boolean equals(Object obj)
	    {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (!(obj instanceof CandidateScoreEntry))
	            return false;
	        CandidateScoreEntry other = (CandidateScoreEntry) obj;
	        // Entries from builders with a different capacity or mode are never equal.
	        if (!getOuterType().equals(other.getOuterType()))
	            return false;
	        if (queryParameters == null)
	        {
	            if (other.queryParameters != null)
	                return false;
	        }
	        else if (!queryParameters.equals(other.queryParameters))
	            return false;
	        if (score == null)
	        {
	            if (other.score != null)
	                return false;
	        }
	        else if (!score.equals(other.score))
	            return false;
	        return true;
	    }

	    private CandidateListBuilder getOuterType()
	    {
	        return CandidateListBuilder.this;
	    }

	    @Override
	    public int compareTo(CandidateScoreEntry o)
	    {
	        int compareDouble = 0;
	        // Double.compareTo places -0.0 below 0.0 and NaN above every other value.
	        compareDouble = score.compareTo(o.score);

	        if(compareDouble != 0)
	            return compareDouble;

	        // Equal parameters with an equal score give 0, so the TreeMap treats them as the same
	        // key.
	        if(queryParameters.equals(o.queryParameters))
	            return 0;

	        // Ties in score between different parameters are broken by their toString text, so two
	        // entries can share a score.
	        return queryParameters.toString().compareTo(o.queryParameters.toString());
	    }
	}
	
	/**
	 * The hash covers only the configuration and not the stored candidates; 1231 and 1237 are the
	 * values Boolean.hashCode uses.
	 */
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (maxList ? 1231 : 1237);
		result = prime * result + maxSize;
		return result;
	}

	/**
	 * Two builders are equal when their capacity and mode match, whatever candidates they hold.
	 */
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CandidateListBuilder))
			return false;
		CandidateListBuilder other = (CandidateListBuilder) obj;
		if (maxList != other.maxList)
			return false;
		if (maxSize != other.maxSize)
			return false;
		return true;
	}
	
	public void print()
	{
		// Prints the keys through CandidateScoreEntry.toString, in ascending score order.
		System.out.println(sortedCandidateMap.keySet());
	}
	
	public static void main(String[] args)
	{
		// Trace in max mode: after j the ten scores fill the map. k at 5 evicts -19, l at 59
		// evicts -5, and m at 48 evicts 3. n at -55 is dropped. o at 155 evicts one of the two 5.0
		// entries, and p is dropped. That leaves 5,13,15,48,54,59,65,85,100,155.
		CandidateListBuilder builder = new CandidateListBuilder(10, true);
		builder.put(new QueryParameters.Builder("a").build(), 5.0);
		builder.put(new QueryParameters.Builder("b").build(), 15.0);
		builder.put(new QueryParameters.Builder("c").build(), -5.0);
		builder.put(new QueryParameters.Builder("d").build(), 65.0);
		builder.put(new QueryParameters.Builder("e").build(), 54.0);
		builder.put(new QueryParameters.Builder("f").build(), 3.0);
		builder.put(new QueryParameters.Builder("g").build(), 13.0);
		builder.put(new QueryParameters.Builder("h").build(), -19.0);
		builder.put(new QueryParameters.Builder("i").build(), 85.0);
		builder.put(new QueryParameters.Builder("j").build(), 100.0);
		builder.print();
		
		builder.put(new QueryParameters.Builder("k").build(), 5.0);
		builder.print();
		builder.put(new QueryParameters.Builder("l").build(), 59.0);
		builder.print();
		builder.put(new QueryParameters.Builder("m").build(), 48.0);
		builder.print();
		builder.put(new QueryParameters.Builder("n").build(), -55.0);
		builder.print();
		builder.put(new QueryParameters.Builder("o").build(), 155.0);
		builder.print();
		builder.put(new QueryParameters.Builder("p").build(), -95.0);
		builder.print();
		
		Collection<QueryParameters> topTerms = builder.buildCandidateCollection();
		System.out.println(topTerms);
		System.out.println("\n\nNow Min: \n\n");
		
		// Trace in min mode: k at 5 evicts 100, l at 59 evicts 85, m at 48 evicts 65, and n at -55
		// evicts 59. o at 155 is dropped, and p at -95 evicts 54. That leaves
		// -95,-55,-19,-5,3,5,5,13,15,48.
		CandidateListBuilder builderMin = new CandidateListBuilder(10, false);
		builderMin.put(new QueryParameters.Builder("a").build(), 5.0);
		builderMin.put(new QueryParameters.Builder("b").build(), 15.0);
		builderMin.put(new QueryParameters.Builder("c").build(), -5.0);
		builderMin.put(new QueryParameters.Builder("d").build(), 65.0);
		builderMin.put(new QueryParameters.Builder("e").build(), 54.0);
		builderMin.put(new QueryParameters.Builder("f").build(), 3.0);
		builderMin.put(new QueryParameters.Builder("g").build(), 13.0);
		builderMin.put(new QueryParameters.Builder("h").build(), -19.0);
		builderMin.put(new QueryParameters.Builder("i").build(), 85.0);
		builderMin.put(new QueryParameters.Builder("j").build(), 100.0);
		builderMin.print();
		
		builderMin.put(new QueryParameters.Builder("k").build(), 5.0);
		builderMin.print();
		builderMin.put(new QueryParameters.Builder("l").build(), 59.0);
		builderMin.print();
		builderMin.put(new QueryParameters.Builder("m").build(), 48.0);
		builderMin.print();
		builderMin.put(new QueryParameters.Builder("n").build(), -55.0);
		builderMin.print();
		builderMin.put(new QueryParameters.Builder("o").build(), 155.0);
		builderMin.print();
		builderMin.put(new QueryParameters.Builder("p").build(), -95.0);
		builderMin.print();
		
		Collection<QueryParameters> minTerms = builderMin.buildCandidateCollection();
		System.out.println(minTerms);
	}
}
