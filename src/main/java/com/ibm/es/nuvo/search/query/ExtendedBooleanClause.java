package com.ibm.es.nuvo.search.query;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public class ExtendedBooleanClause extends BooleanClause {
	private static final String copyright = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
    " Copyright Examplesoft Ltd. 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
    "GSA ADP Schedule Contract with Examplesoft Ltd.";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Whether the clause has explicit boolean modifier (+/-).
	 */
	private boolean explicitModifier;
	
	public ExtendedBooleanClause(Query query, 
			BooleanClause.Occur occur, 
			boolean hasPlusMinus) {
		super(query, occur);
		// This flag only records how the clause was written; the Occur value passed to super
		// decides how it matches.
		this.explicitModifier = hasPlusMinus;
	}
	
	/** Return whether this clause has a boolean modifier (+/-) or not.
	 * @return whether the clause has explicit boolean modifier.
	 */
	public boolean hasExplicitModifier() {
		return explicitModifier;
	}
	
	/** Set whether this clause has a boolean modifier(+/-) or not.
	 * @param hasPlusMinus flag value.
	 */
	public void setExplicitModifier(boolean hasPlusMinus) {
		this.explicitModifier = hasPlusMinus;
	}
	
	public String toString() {
		// Adds the modifier flag to the base text, for example "+text[exp=true]".
		return super.toString() + "[exp=" + explicitModifier + "]";
	}
}
