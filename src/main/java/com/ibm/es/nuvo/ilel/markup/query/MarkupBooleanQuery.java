/*
 * Base of the markup boolean queries. Each add records the parent link on markup subqueries,
 * pushes a NOT-in-path flag down, keeps the minimum-should-match at 0 or 1 and drops attribute
 * subqueries from annotation queries. The tree can then be flattened into a plain Lucene
 * BooleanQuery with getBooleanQuery, or turned into a MarkupNode calculation tree with
 * yieldCalculationTree, both by recursion over the clauses. Add reads the kind flags (contains,
 * annotation, attribute), so subclasses set them before the query takes part in any add.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.MarkupBooleanNode;
import com.ibm.es.nuvo.ilel.markup.search.MarkupNode;
import com.ibm.es.nuvo.ilel.markup.util.Logging;

import java.io.IOException;
import java.util.logging.Level;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Base class for boolean combinations of markup queries. Keeps track of the
 * parent query, of NOT clauses in the path and of the query kind, and builds
 * the calculation tree used for scoring.
 */
public abstract class MarkupBooleanQuery extends BooleanQuery implements MarkupQuery {


	private static final long serialVersionUID = 1L;

	// Default occurrence of this query
	BooleanClause.Occur defaultOccur;

	// True if there is a NOT query above this query.
	private boolean containsNOTInItsPath;

	// True if this is a contains query
	private boolean isContainsQuery;

	// True if this query is over an annotation
	private boolean isAnnotationQuery;

	// True if this query is over an attribute
	private boolean isAttributeQuery;

	// True if there is clause with occur MUST
	private boolean hasMustClause;

	// Parent query
	private MarkupBooleanQuery father;

	/**
	 * Renders the query tree with nested clauses indented by the given number of spaces;
	 * toString() starts at 0.
	 */
	public abstract String toString(int indent);

	/**
	 * All flags start false; subclasses set them later through the package-private setters, as
	 * MarkupContainsQuery does in its constructor.
	 */
	MarkupBooleanQuery(final BooleanClause.Occur defaultOccur) {
		super();
		this.defaultOccur = defaultOccur;
		this.containsNOTInItsPath = false;
		this.isAttributeQuery = false;
		this.isContainsQuery = false;
		this.isAnnotationQuery = false;
		this.hasMustClause = false;

	}

	/**
	 * Only defaultOccur and the NOT flag are set explicitly here; the other flags keep Java's
	 * default of false.
	 */
	MarkupBooleanQuery(final boolean disableCoord, final BooleanClause.Occur defaultOccur) {
		super(disableCoord);
		this.defaultOccur = defaultOccur;
		this.containsNOTInItsPath = false;
	}

	// The force flag is ignored
	public void add(final Query query, final BooleanClause.Occur occur, final boolean force) {
		this.add(query, occur);
	}

	// The force flag is ignored
	public void add(final BooleanClause clause, final boolean force) {
		this.add(clause);
	}

	@Override
	public void add(final Query query, final BooleanClause.Occur occur) {
		// Attribute queries are not added to annotation queries.

		if (query instanceof MarkupBooleanQuery) {
			final MarkupBooleanQuery booleanQuery = (MarkupBooleanQuery)query;
			// The clause is dropped when an attribute query meets an annotation query; the caller
			// gets no error, only a FINEST log entry.
			if (booleanQuery.isAttributeQuery() && this.isAnnotationQuery()) {
				if (Logging.getLogger().isLoggable(Level.FINEST)) {
					Logging.getLogger().log(Level.FINEST,
							"Ignoring attempt to add attribute query to Annotation query.");
				}
				return;
			}
			// The parent link is set on every markup boolean child that is kept, so a child added
			// to a second parent points only at the last one.
			booleanQuery.setFather(this);
			// The NOT flag is pushed down only at add time: a child is flagged if its own clause
			// is MUST_NOT or this query is already flagged. Descendants already inside the child
			// are not revisited, so attaching a prebuilt subtree under a NOT flags its root alone.
			if ((occur == BooleanClause.Occur.MUST_NOT)
					|| this.containsNOTInItsPath()) {
				booleanQuery.setContainsNOTInItsPath();
			}
		}
		// Example: add(a, SHOULD) asks for 1; add(b, MUST) sets hasMustClause and resets to 0; a
		// later add(c, SHOULD) asks for 1 again, which setMinimumNumberShouldMatch ignores, so the
		// value stays 0. MUST_NOT leaves it unchanged.
		if (occur == BooleanClause.Occur.MUST) {
			this.hasMustClause = true;
			this.setMinimumNumberShouldMatch(0);
		} else if (occur == BooleanClause.Occur.SHOULD) {
			this.setMinimumNumberShouldMatch(1);
		}
		super.add(new BooleanClause(query, occur));
	}

	 @Override
	public void add(final BooleanClause clause) {
		// Clause objects are split and routed through add(Query, Occur), so the filtering, parent
		// link and NOT propagation apply to them too.
		final Query query = clause.getQuery();
		final BooleanClause.Occur occur = clause.getOccur();
		this.add(query, occur);
	}

	 @Override
	public void setMinimumNumberShouldMatch(final int nbrShouldMatch) {
		// Only 0 and 1 have an effect: 0 is always applied, 1 only while no MUST clause has been
		// added, and any other value is ignored.
		if( nbrShouldMatch == 0 ) {
			super.setMinimumNumberShouldMatch(0);
		} else if( nbrShouldMatch == 1 && !this.hasMustClause ) {
			super.setMinimumNumberShouldMatch(1);
		}
	}

	/**
	 * Flattens the markup tree into a plain Lucene BooleanQuery, keeping each clause's occur.
	 * Nested boolean and contains queries recurse with the same useContext and occur, leaves
	 * contribute their own boolean form, other Lucene queries are copied as they are, and unknown
	 * MarkupQuery kinds are dropped.
	 */
	public BooleanQuery getBooleanQuery(final boolean useContext, final BooleanClause.Occur occur) {
		final BooleanQuery result = new BooleanQuery();
		final BooleanClause clauses[] = this.getClauses();
		for (int i = 0; i < clauses.length; i++) {
			Query clauseQuery = clauses[i].getQuery();
			if( clauseQuery instanceof MarkupQuery ) {
				if( clauseQuery instanceof MarkupBooleanQuery ) {
					if( clauseQuery instanceof MarkupContainsQuery ) {
						clauseQuery = ((MarkupContainsQuery)clauseQuery).getBooleanQuery(useContext, occur);
					} else {
						clauseQuery = ((MarkupBooleanQuery)clauseQuery).getBooleanQuery(useContext, occur);
					}
				} else if( clauseQuery instanceof MarkupLeafQuery ) {
					clauseQuery = ((MarkupLeafQuery)clauseQuery).getBooleanQuery();
				} else {
					if(Logging.getLogger().isLoggable(Level.FINEST)) {
						Logging.getLogger().log(Level.FINEST, "Ignoring unexpected subclass of MarkupQuery " +
							"in getBooleanQuery: " + clauseQuery.getClass().getName());
					}
					clauseQuery = null;
				}
			}
			// Null comes from a dropped markup kind or from a contains subquery whose flattened
			// form is empty; such clauses are left out rather than added empty.
			if (clauseQuery != null) {
				result.add(clauseQuery, clauses[i].getOccur());
			}
		}
		return result;
	}


	/**
	 * Set by add on the parent; null for a root query or one never added to a markup boolean
	 * query.
	 */
	public MarkupBooleanQuery getFather() {
		return this.father;
	}

	void setFather(final MarkupBooleanQuery query) {
		this.father = query;
	}


	boolean containsNOTInItsPath() {
		return this.containsNOTInItsPath;
	}

	/**
	 * One-way, since nothing resets the flag; MarkupContainsQuery overrides this to also clear its
	 * context's target-element mark.
	 */
	void setContainsNOTInItsPath() {
		this.containsNOTInItsPath = true;
	}


	/**
	 * Looks only into nested boolean clauses, returning at the first true; leaf clauses are not
	 * checked here, and only MarkupContainsQuery adds its own context's flag.
	 */
	public boolean hasTargetElements() {
		final BooleanClause clauses[] = this.getClauses();
		for (int i = 0; i < clauses.length; i++) {
			final Query clauseQuery = clauses[i].getQuery();
			if( clauseQuery instanceof MarkupBooleanQuery ) {
				if( clauseQuery instanceof MarkupContainsQuery ) {
					if( ((MarkupContainsQuery)clauseQuery).hasTargetElements() ) {
						return true;
					}
				} else {
					if( ((MarkupBooleanQuery)clauseQuery).hasTargetElements() ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when this query, or any nested boolean clause at any depth, is a contains query.
	 */
	public boolean hasContainsSubNodes() {
		if ( this instanceof MarkupContainsQuery )
			return true;
		final BooleanClause clauses[] = this.getClauses();
		for (int i = 0; i < clauses.length; i++) {
			final Query clauseQuery = clauses[i].getQuery();
			if( clauseQuery instanceof MarkupBooleanQuery ) {
				if( ((MarkupBooleanQuery)clauseQuery).hasContainsSubNodes() )
					return true;
			}
		}
		return false;
	 }

	public boolean isContainsQuery() {
		return this.isContainsQuery;
	}

	public boolean isAnnotationQuery() {
		return this.isAnnotationQuery;
	}

	public boolean isAttributeQuery() {
		return this.isAttributeQuery;
	}

	void setContainsQuery(){
		this.isContainsQuery = true;
	}

	void setAttributeQuery(){
		this.isAttributeQuery = true;
	}

	void setAnnotationQuery(){
		this.isAnnotationQuery = true;
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	/**
	 * Builds a string of indent spaces; zero or a negative indent gives an empty string.
	 */
	String indentToStr(final int indent) {
		String res = "";
		for (int i = 0; i < indent; i++) {
			res += " ";
		}
		return res;
	}

	/**
	 * Equality looks only at the clause lists, pairwise and in order, so [a, b] and [b, a] differ;
	 * minimum-should-match, parent and flags are not compared.
	 */
	@Override
	public boolean equals(final Object other) {
		if (other instanceof MarkupBooleanQuery) {
			final MarkupBooleanQuery boolOther = (MarkupBooleanQuery)other;
			final BooleanClause[] thisClause = this.getClauses();
			final BooleanClause[] otherClause = boolOther.getClauses();

			// can be null for empty query
			if (thisClause == null && otherClause == null) {
				return true;
			}

			if ((thisClause != null) && (otherClause != null)) {
				if (otherClause.length == thisClause.length) {
					for (int i = 0; i < thisClause.length; i++) {
						if (!thisClause[i].equals(otherClause[i])) {
							return false;
						}
					}
				} else {
					return false;
				}
				return true;

			} else {
				return false;
			}

		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.ilel.markup.query.MarkupQuery#yieldCalculationTree(org.apache.lucene.index.IndexReader)
	 */
	@Override
	public MarkupNode yieldCalculationTree(final IndexReader reader) throws IOException {
		final BooleanClause[] clauses = this.getClauses();
		// A null clause array is treated as empty, giving a node with no children.
		final int clausesLength = (clauses == null) ? 0 : clauses.length;
		final MarkupNode[] contained = new MarkupNode[clausesLength];
		final BooleanClause.Occur[] occurType = new BooleanClause.Occur[clausesLength];
		for (int i = 0; i < clausesLength; i++) {
			occurType[i] = clauses[i].getOccur();
			// Every clause must hold a MarkupQuery or this cast throws ClassCastException, unlike
			// getBooleanQuery, which accepts plain queries.
			contained[i] = ((MarkupQuery)clauses[i].getQuery()).yieldCalculationTree(reader);
		}
		// The node gets the current minimum-should-match, the 0-or-1 value kept up to date by add.
		return new MarkupBooleanNode(this.getMinimumNumberShouldMatch(), contained, occurType);
	}

}
