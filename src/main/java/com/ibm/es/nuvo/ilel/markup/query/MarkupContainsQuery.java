/*
 * Combines a context query (a tag, attribute or annotation) with nested markup clauses that must
 * hold inside matched context elements, at a given depth. Lucene scoring goes through the inner
 * MarkupWeight, which takes its weight values from the flattened BooleanQuery (clauses plus the
 * context as MUST) and creates a MarkupScorer per reader. Target-element collection is shared per
 * thread: a handler query keeps a map from thread to collector, other queries point at the
 * handler, and each scorer registers itself with the current thread's collector.
 * yieldCalculationTree builds the MarkupContainsNode that pairs the context leaf with the
 * contents.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.MarkupBooleanNode;
import com.ibm.es.nuvo.ilel.markup.search.MarkupContainsNode;
import com.ibm.es.nuvo.ilel.markup.search.MarkupLeafNode;
import com.ibm.es.nuvo.ilel.markup.search.MarkupNode;
import com.ibm.es.nuvo.ilel.markup.search.MarkupScorer;
import com.ibm.es.nuvo.ilel.markup.search.ScoreParameters;
import com.ibm.es.nuvo.ilel.markup.search.targetelement.TargetElementCollector;
import com.ibm.es.nuvo.ilel.markup.search.targetelement.TargetElementCollectorException;
import com.ibm.es.nuvo.ilel.markup.util.BooleanQueryToString;
import com.ibm.es.nuvo.ilel.markup.util.Logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

/**
 * A MarkupContainsQuery represents items in a desired Context
 * that satisfy certain additional conditions.  Favorite spaghetti recipes are one
 * possible type of MarkupContainsQuery, as one might look for
 * [Recipe] [NOT [mushrooms]] [Favorite Dishes [Pasta]].
 */
public class  MarkupContainsQuery extends MarkupBooleanQuery {

	/**
	 * The markupContext of the query
	 */
	private MarkupContextQuery context;


	/***
	 *
	 * Records the depth of the MarkupContext in the matching elements, for example:
	 *
	 *	<b> <a> something</a></b>
	 *	The depth of "a" with respect to "b" is 1,  (depth of a minus depth of b)
	 *	The maximum possible depth is 2^31-1.
	 */
	private int depth;


	/**
	 * Root query this contains query is bound to; set once by setTargetElementHandlerAndRoot,
	 * which rejects binding to a different root object.
	 */
	private Query rootQuery;

	/**
	 * Query whose targetElementMap the scorer consults; may be this query itself, see selfHandler.
	 */
	private MarkupContainsQuery targetElementHandler;
	/**
	 * Per-thread collectors, read only when this query is some query's handler; every access is
	 * guarded by this object's monitor.
	 */
	private HashMap<Thread, TargetElementCollector> targetElementMap;

	// Score-time parameters
	private ScoreParameters scoreParameters;

	private static final long serialVersionUID = 1L;

	/**
	 * @param context  - Context of the element
	 * @param depth   - depth
	 */
	public MarkupContainsQuery(final BooleanClause.Occur defaultOccur, final MarkupContextQuery context, final int depth) {
		// Order matters: setMinimumNumberShouldMatch(0) runs before the kind flags, and the
		// attribute test comes first, so an attribute context never becomes an annotation query.
		// Example: a MarkupConcatQuery context with depth 2 gives depth -1 and a warning.
		super(defaultOccur);
		this.context = context;
		this.depth = depth;
		this.setMinimumNumberShouldMatch(0);
		this.setContainsQuery();		// Marks this as a contains query
		if (context instanceof MarkupAttributeQuery) {
			this.setAttributeQuery();
		} else if ((context instanceof MarkupConcatQuery)
				|| (context instanceof MarkupIntersectQuery)) {
			this.setAnnotationQuery();
			// Annotations take no depth constraint
			if (depth != -1) {
				this.depth = -1;
				Logging.getLogger().log(Level.WARNING, "No depth constraint is permitted on annotations; using -1.");
			}
		}
		this.targetElementMap = new HashMap<Thread, TargetElementCollector>();
	}

	/**
	 * @return  - depth
	 */
	public int getDepth() {
		return this.depth;
	}

	/**
	 * @return Returns the context.
	 */
	public MarkupContextQuery getMarkupContext() {
		return this.context;
	}

	/**
	 * Returns the markup weight, whose scorer is a MarkupScorer and not a plain boolean scorer.
	 */
	public Weight createWeight(final Searcher searcher)
	throws IOException {
		return new MarkupWeight(searcher);
	}


	@Override
	public Query rewrite(final IndexReader reader) throws IOException {
		// Only defaultOccur, context and depth go to the clone; score parameters, handler, root,
		// collectors and the NOT flag are not carried over. Clauses are re-added through add, so
		// filtering and NOT marking run again on the clone.
		final MarkupContainsQuery clone = new MarkupContainsQuery(super.defaultOccur, this.context, this.depth);
		boolean isChanged = false;

		final BooleanClause[] clauses = this.getClauses();
		for (int i = 0; i < clauses.length; i++) {
			final BooleanClause c = clauses[i];
			final Query query = c.getQuery().rewrite(reader);
			clone.add(query, c.getOccur());
			// Identity compare: a clause counts as changed only if its rewrite returned a
			// different object; if none did, the original is returned and the clone is discarded.
			if (query != c.getQuery()) {
				isChanged = true;
			}
		}

		if (isChanged) {
			return clone;
		} else {
			return this;
		}
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	@Override
	 public String toString(final String name) {
		return this.toString(0);
	 }

	@Override
	public String toString(final int indent) {
		String str = "[depth to parent = " + this.depth + "] - ContainsQuery (";
			str += "Context : " + this.context.toString() +  ")" ;
		str += "minShouldMatch : " + this.getMinimumNumberShouldMatch() + "\n";
		final BooleanClause[] clauses = this.getClauses();
		 for (int i = 0; i < clauses.length; i++) {
			 str += this.indentToStr(indent  + 4)
			+ BooleanQueryToString.occurToString(clauses[i].getOccur())
			+ " - "
			+ ((MarkupQuery)clauses[i].getQuery()).toString(indent  + 4)
			+ "\n";
		}
		return str;
	}

	@Override
	public boolean equals(final Object other) {
		if (other instanceof MarkupContainsQuery) {
			final MarkupContainsQuery otherContains = (MarkupContainsQuery)other;
			// Two contains queries are equal only with the same depth, equal contexts and the same
			// clauses in the same order.
			return (otherContains.getDepth() == this.getDepth())
					&& otherContains.getMarkupContext().equals(this.getMarkupContext())
					&& super.equals(other);
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery#setContainsNOTInItsPath()
	 */
	@Override
	protected void setContainsNOTInItsPath() {
		// Called by a parent's add when this query sits under a MUST_NOT. A target element below a
		// NOT is unmarked, so hasTargetElements and the calculation tree no longer report it.
		super.setContainsNOTInItsPath();
		if (this.context.isTargetElement()) {
			this.context.setTargetElement(false);
			if (Logging.getLogger().isLoggable(Level.FINEST)) {
				Logging.getLogger().log(Level.FINEST, "Removing target-element flag because a NOT occurs in path to target node.");
			}
		}
	}

	/**
	 * @return Returns the BooleanQuery of the clauses, with the context added
	 * when useContext is set, or null if it has no clauses.
	 */
	 @Override
	public BooleanQuery getBooleanQuery(final boolean useContext, final BooleanClause.Occur occur) {
		 // Example: with no clauses and useContext false the result is empty and null is returned,
		 // which a parent's getBooleanQuery skips; with useContext true the context clause alone
		 // keeps it non-null.
		 final BooleanQuery result = super.getBooleanQuery(useContext, occur);
		 if( useContext ) {
			 result.add(this.context.getBooleanQuery(), occur);
		 }
		 return (result.getClauses().length == 0)?null:result;
	 }

	/**
	 * @return the scoreParameters
	 */
	public ScoreParameters getScoreParameters() {
		return this.scoreParameters;
	}

	/**
	 * @param scoreParameters the scoreParameters to set
	 */
	public void setScoreParameters(final ScoreParameters scoreParameters) {
		this.scoreParameters = scoreParameters;
	}


	/**
	 * Lucene weight for this query: value, normalization and sum of squared weights are delegated
	 * to the weight of the flattened query, while scorer builds the markup-specific scorer.
	 */
	public class MarkupWeight extends Weight {
		private Similarity similarity;
		private Weight booleanWeight = null;
		private static final long serialVersionUID = 1L;

		public MarkupWeight(final Searcher searcher) throws IOException {
			this.similarity = searcher.getSimilarity();
			// Flattening with useContext true always adds the context clause, so the query is
			// never null here; nested contains queries also add their contexts as MUST through the
			// recursion.
			this.booleanWeight = ((MarkupBooleanQuery)this.getQuery()).getBooleanQuery(true, BooleanClause.Occur.MUST).weight(searcher);
		}

		@Override
		public Explanation explain(final IndexReader reader, final int doc)
		throws IOException {
			// A null reader is rejected with IOException before the null result is returned.
			if(reader == null) {
				throw new IOException("Empty reader in explain method");
			}
			// No explanation is produced
			return null;
		}

		@Override
		public Query getQuery() {
			return MarkupContainsQuery.this;
		}

		@Override
		public float getValue() {
			return this.booleanWeight.getValue();
		}

		@Override
		public void normalize(final float norm) {
			this.booleanWeight.normalize(norm);
		}

		@Override
		public Scorer scorer(final IndexReader reader, final boolean scoreDocsInOrder,
				final boolean topScorer)
		throws IOException {
			// Defaults are stored on the query itself, so later scorers and getScoreParameters see
			// them too.
			if (MarkupContainsQuery.this.scoreParameters == null)
				MarkupContainsQuery.this.scoreParameters = ScoreParameters.getDefaultParameters();
			final MarkupScorer markupScorer = new MarkupScorer(reader, this, this.similarity, MarkupContainsQuery.this.scoreParameters);
			// With a handler set, the current thread must already have a collector in the
			// handler's map, registered through setTargetElementCollector on that handler, or
			// IOException is thrown.
			if(MarkupContainsQuery.this.targetElementHandler != null) {
				final MarkupContainsQuery handler = MarkupContainsQuery.this.targetElementHandler;
				final Thread thread = Thread.currentThread();
				final TargetElementCollector collector;
				// Locking the handler uses the same monitor as its synchronized
				// setTargetElementCollector, so the HashMap is not read while another thread
				// writes it.
				synchronized (handler) {
					collector = handler.targetElementMap.get(thread);
				}
				if(collector != null)
					collector.addMarkupScorer(markupScorer);
				else
					throw new IOException("TargetElementCollector missing for thread " + thread.toString());
				// Only the handler's own scorer removes the thread's entry. Other queries sharing
				// this handler must create their scorers in this thread first, and a new search in
				// the same thread needs a fresh setTargetElementCollector call.
				if(MarkupContainsQuery.this.selfHandler()) {
					synchronized (handler) {
						handler.targetElementMap.remove(thread);
					}
				}
			}
			return markupScorer;
		}

		@Override
		public float sumOfSquaredWeights() throws IOException {
			return this.booleanWeight.sumOfSquaredWeights();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery#hasTargetElements()
	 */
	@Override
	public boolean hasTargetElements() {
		// A context marked as a target element answers true at once; otherwise nested clauses are
		// searched as in the base class.
		if (this.context.isTargetElement()) {
			return true;
		}
		return super.hasTargetElements();
	}

	/**
	 * To enable thread-safe use of parallel searches, must associate this
	 * MarkupContainsQuery with exactly one TargetElementCollector per thread;
	 * the association is removed in the scorer of the handler query.
	 * @param targetElementCollector
	 * @throws InterruptedException
	 * @throws TargetElementCollectorException
	 */
	public synchronized void setTargetElementCollector(final TargetElementCollector targetElementCollector) throws InterruptedException, TargetElementCollectorException {
		// Keyed by the calling thread, so the collector must be set from the thread that will
		// later request scorers. Example: two calls from one thread with no handler scorer in
		// between throw, while calls from two threads each get their own entry.
		final Thread thread = Thread.currentThread();
		if(this.targetElementMap.containsKey(thread)) {
			throw new TargetElementCollectorException("MarkupContainsQuery " + this.toString() +
					"already assigned to a TargetElementCollector in thread " + thread.toString());
		}
		this.targetElementMap.put(thread, targetElementCollector);
	}


	public synchronized void setTargetElementHandlerAndRoot(
			final MarkupContainsQuery handlerQuery, final Query rootQuery) throws TargetElementCollectorException {
		// The first call fixes root and handler. A later call with the same root object changes
		// nothing, not even the handler, and a different root throws.
		if(this.rootQuery == null) {
			this.rootQuery = rootQuery;
			this.targetElementHandler = handlerQuery;
		} else if(this.rootQuery != rootQuery) {
			throw new TargetElementCollectorException("MarkupContains Query" +
					" already assigned to query " + this.rootQuery.toString() +
					", cannot be assigned to query " + rootQuery.toString());
		}
	}

	/**
	 * True if this query is its own target-element handler.
	 */
	protected boolean selfHandler() {
		// Identity check; when true, this query's scorer ends the thread's collector entry.
		return this == this.targetElementHandler;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery#yieldCalculationTree(org.apache.lucene.index.IndexReader)
	 */
	@Override
	public MarkupNode yieldCalculationTree(final IndexReader reader) throws IOException {
		final BooleanClause[] clauses = this.getClauses();
		final int clausesLength = (clauses == null) ? 0 : clauses.length;
		final MarkupNode[] contained = new MarkupNode[clausesLength];
		final BooleanClause.Occur[] occurType = new BooleanClause.Occur[clausesLength];
		for (int i = 0; i < clausesLength; i++) {
			occurType[i] = clauses[i].getOccur();
			contained[i] = ((MarkupQuery)clauses[i].getQuery()).yieldCalculationTree(reader);
		}

		// Target-element and attribute marks are read only from MarkupTagQuery contexts; any other
		// context, such as a concatenation, gives false for both.
		boolean isTargetElement = false;
		boolean isAttribute = false;
		if (this.context instanceof MarkupTagQuery) {
			final MarkupTagQuery tagQuery = (MarkupTagQuery)this.context;
			isTargetElement = tagQuery.isTargetElement();
			isAttribute = tagQuery.isAttribute();
		}

		// The context becomes a leaf node built from its spans, minimum document frequency, text
		// form and width, with the final flag passed as false.
		final MarkupLeafNode contextNode = new MarkupLeafNode(this.context.getSpans(reader),
				this.context.getMinDocFreq(reader),this.context.toString(), this.context.getWidth(), isAttribute, false);

		final MarkupBooleanNode contents =
			new MarkupBooleanNode(this.getMinimumNumberShouldMatch(), contained, occurType);

		// The depth passed on is -1 for annotation contexts, as forced in the constructor.
		return new MarkupContainsNode(contextNode, contents, isTargetElement, this.getDepth());
	}

}
