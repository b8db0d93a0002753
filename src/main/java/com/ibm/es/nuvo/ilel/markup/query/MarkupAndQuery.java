/*
 * Builds a conjunction of markup queries. Every clause added with SHOULD is stored as MUST, while
 * MUST and MUST_NOT pass through unchanged to the MarkupBooleanQuery add logic, which sets the
 * parent link and the NOT flag. Both constructors fix the minimum-should-match at 0.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.util.BooleanQueryToString;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Conjunction of markup queries: SHOULD clauses are added as MUST clauses.
 */
public class MarkupAndQuery extends MarkupBooleanQuery {

	private static final long serialVersionUID = 1L;

	public MarkupAndQuery() {
		super(BooleanClause.Occur.MUST);
		super.setMinimumNumberShouldMatch(0);
	}

	public MarkupAndQuery(final boolean disableCoord) {
		super(disableCoord, BooleanClause.Occur.MUST);
		super.setMinimumNumberShouldMatch(0);
	}

	 @Override
	public void add(final BooleanClause clause) {
		// Clause objects go through add(Query, Occur), so they get the same SHOULD-to-MUST rewrite
		// as plain queries.
		this.add(clause.getQuery(), clause.getOccur());
	}

	 @Override
	public void add(final Query query, final BooleanClause.Occur occur) {
		// Treat SHOULD clauses as MUST
		final BooleanClause.Occur newOccur = (occur == BooleanClause.Occur.SHOULD) ? BooleanClause.Occur.MUST : occur;
		// Example: adding q with SHOULD reaches the superclass as MUST, which sets hasMustClause
		// and keeps the minimum-should-match at 0.
		super.add(query, newOccur);
	}

	@Override
	public String toString(final int indent) {
		String str = "ANDQuery :";
		str += "minShouldMatch : " + this.getMinimumNumberShouldMatch() + "\n";
		final BooleanClause[] clauses = this.getClauses();
		for (int i = 0; i < clauses.length; i++) {
			str += this.indentToStr(indent + 4)
					+ BooleanQueryToString.occurToString(clauses[i].getOccur())
					+ " - ";

			// Markup subqueries print themselves at the deeper indent so nested trees line up;
			// other Lucene queries use their plain toString.
			if (clauses[i].getQuery() instanceof MarkupQuery) {
				str += ((MarkupQuery)clauses[i].getQuery()).toString(indent + 4);
			} else {
				str += clauses[i].getQuery().toString();
			}
			str += "\n";
		}
		return str;
	}

	@Override
	public boolean equals(final Object other) {
		// Only another MarkupAndQuery can be equal; the superclass then compares the clause lists
		// in order.
		if (other instanceof MarkupAndQuery) {
			return super.equals(other);
		}
		return false;
	}

}
