package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.util.BooleanQueryToString;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.Query;

/**
 * Markup OR query (best match query): a markup boolean query whose
 * clauses are combined as SHOULD clauses.
 *
 */


public class MarkupOrQuery extends MarkupBooleanQuery {

    private static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

		private static final long serialVersionUID = 1L;
		
		
    /**
     * Default implementation of MarkupOred query with default setMinimumNumberShouldMatch 0. 
     */
    public MarkupOrQuery() {
    	// All clauses default to SHOULD, so a document may match any subset of them.
    	super(BooleanClause.Occur.SHOULD);
    	//  By default the minimum number of matches is 0 as we have an oredQuery;
    	//  depending on the terms found in a document to be searched the matched query 
    	//  terms may vary from document to document
    	super.setMinimumNumberShouldMatch(0);
    }

    /**
     * 
     * @param disableCoord Boolean disableCoord
     */
    public MarkupOrQuery(boolean disableCoord) {
    	super(disableCoord, BooleanClause.Occur.SHOULD);
    	//  By default the minimum number of matches is 0 as we have an oredQuery;
    	//  depending on the terms found in a document to be searched the matched query 
    	//  terms may vary from document to document
    	super.setMinimumNumberShouldMatch(0);
    }
    
    public void add(BooleanClause clause) {
      add(clause.getQuery(), clause.getOccur());
    }
    
    public void add(BooleanClause clause, boolean force) {
        add(clause.getQuery(), clause.getOccur(), force);
      }
    
    public void add(Query query, Occur occur) {
    	add(query, occur, false);
    }


    public void add(Query query, Occur occur, boolean force) {
    	// MUST is downgraded to SHOULD unless forced, keeping the OR semantics; MUST_NOT is left
    	// as is here and handled below.
    	Occur newOccur = (occur == Occur.MUST) && (!force) ?  Occur.SHOULD : occur;
    	
    	Query newQuery = query;
    	// A MUST_NOT clause is wrapped in its own OR query added as SHOULD
    	if (newOccur == Occur.MUST_NOT) {
    		MarkupOrQuery orQuery = new MarkupOrQuery();
    		// addNotQuery bypasses the overridden add, which would otherwise rewrap the MUST_NOT
    		// clause again without end.
    		orQuery.addNotQuery(query);
    		newOccur = Occur.SHOULD;
    		newQuery = orQuery;
    	}
    	super.add(newQuery, newOccur);
    }

    private void addNotQuery(Query query) {
    	super.add(query, Occur.MUST_NOT);
    }
   
		@Override
		public String toString(int indent) {
			String str = "ORQuery :";
			// Nested markup queries print with four more spaces of indent per level.
			str += "minShouldMatch : " + super.getMinimumNumberShouldMatch() + "\n";
			
			BooleanClause[] clauses = getClauses();
			for (int i = 0; i < clauses.length; i++) {
				str += indentToStr(indent + 4) + BooleanQueryToString.occurToString(clauses[i].getOccur()) + " - ";
				if (clauses[i].getQuery() instanceof MarkupQuery) 
					str += ((MarkupQuery)clauses[i].getQuery()).toString(indent + 4);
				else
					str += clauses[i].getQuery().toString();
				
				str+="\n";
			}
				
			return str;
		}
	
	   /** Returns true iff <code>o</code> is equal to this. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MarkupOrQuery)
			return super.equals(o);
		else
			return false;
	}
}
