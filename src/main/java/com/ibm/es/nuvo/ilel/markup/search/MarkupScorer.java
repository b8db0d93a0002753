package com.ibm.es.nuvo.ilel.markup.search;

import com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupContainsQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupContextQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupLeafQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupTagQuery;
import com.ibm.es.nuvo.ilel.markup.util.IntArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;

public class MarkupScorer extends Scorer {

	/** The weight of the original query */
	private float weightValue;
	/** The root note of the markup tree.*/
	private MarkupContainsNode root;
	/** The number of markup twigs found.*/
	private int numTwigRoots = 0;
	/** True if the score counts the number of legal twigs in the document.*/
	private boolean countLegalTwigsInScore;
	/** True if the score counts the number of specified elements (the elements taken as target as specified in the marked up query.)*/
	private boolean countTargetElementsInScore;
	/** The sorted, distinct ids of the target elements found in the current document.
	 */
	private int []elements = null;
	/** True when the occurrences for the document are found.*/
	private boolean twigsFound = false;
	/** True if the target elements for the document are found.*/
	private boolean targetElementsFound = false;
    
    private int document = -1;
	private float currentDocScore;
    private MarkupContainsNode[] allContainsNodesInQueryTwig;
    private MarkupDocumentReporter reporter = null;

	/**
	 * Each successive twig score, taken highest first, is weighted by a further factor of 1/5. For
	 * example, scores 3 and 2 give 3 + 2 × 0.2 = 3.4.
	 */
	private static final float FACTOR = (float)1./(float)5.;

	/** The size of the sum 1 + FACTOR + FACTOR^2 + ...
	 * Used for normalization.
	 */
	private static final float SUM_GEOMETRIC = 1.25f;

	private static final String COPYRIGHT = "Acme Confidential OCO Source Materials " +
	"© Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - " +
	"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";


	/**
	 * Parses the query tree and creates the nesting calculation tree for it.
	 * @param reader
	 * @param weight
	 * @param similarity
	 * @param scoreParameters
	 * @throws IOException
	 */
	public MarkupScorer(IndexReader reader, MarkupContainsQuery.MarkupWeight weight, Similarity similarity, ScoreParameters scoreParameters)throws IOException {

		super(similarity);
		weightValue = weight.getValue();
		MarkupContainsQuery markupQuery = (MarkupContainsQuery)weight.getQuery();
		root = (MarkupContainsNode)buildCalculationTree(markupQuery, reader);
    	ArrayList containsList = new ArrayList();
    	root.preProcessTree(null, containsList);
    	// The first element is the root, because screenSpanOccurences starts at index 1 and treats
    	// every other entry as a node that has a father.
    	allContainsNodesInQueryTwig = (MarkupContainsNode[])containsList.toArray(new MarkupContainsNode[containsList.size()]);
		reporter = new MarkupDocumentReporter();
    	countLegalTwigsInScore = true;
    	countTargetElementsInScore = false;
	}

	/**
	 * Recursive run on the query tree, returns the internal nesting tree.
	 * @param query_ - The query to transform.
	 * @param reader_ - The index reader.
	 * @return The internal nesting tree.
	 * @throws IOException
	 */
	private MarkupNode buildCalculationTree(MarkupQuery query_, IndexReader reader_) throws IOException{

		MarkupLeafQuery leaf;
		MarkupContextQuery context;
		int clausesLength;
		BooleanClause clauses [];
		MarkupBooleanNode intermediate;
		MarkupLeafNode contextNode;

		if (query_ instanceof MarkupLeafQuery){

			/* Terminal nodes become simple leaves. */

			leaf = (MarkupLeafQuery)query_;
			// Terminal query leaves are always simple leaves, so they get the VirtualSpans
			// read-ahead wrapper.
			return new MarkupLeafNode(leaf.getSpans(reader_), leaf.getMinDocFreq(reader_), leaf.toString(), leaf.getWidth(), false, true); 

		} else if (query_ instanceof MarkupBooleanQuery){

			MarkupBooleanQuery bQuery = (MarkupBooleanQuery)query_;

			clauses = bQuery.getClauses();

			clausesLength = (clauses == null)? 0 : clauses.length;
			MarkupNode[]contained = new MarkupNode[clausesLength];
			BooleanClause.Occur[] occurType = new BooleanClause.Occur[clausesLength];

			for (int i=0;i < clausesLength; i++){
				occurType[i] = clauses[i].getOccur();
				contained [i] = buildCalculationTree((MarkupQuery)clauses[i].getQuery(), reader_);
			}

			/** The query is of type "contains".*/
			if (query_ instanceof MarkupContainsQuery){
				MarkupContainsQuery containsQuery = (MarkupContainsQuery)query_;
				context = containsQuery.getMarkupContext();
                boolean isTargetElement = false;
                boolean isAttribute = false;
                if(context instanceof MarkupTagQuery) {
                	isTargetElement = ((MarkupTagQuery)context).isTargetElement();
                	isAttribute = ((MarkupTagQuery)context).isAttribute();
                }
				// Context leaves are never simple, so they keep the raw spans and never reach the
				// VirtualSpans casts.
				contextNode = new MarkupLeafNode(context.getSpans(reader_), context.getMinDocFreq(reader_), context.toString(), context.getWidth(), isAttribute, false);
				intermediate = new MarkupBooleanNode(containsQuery.getMinimumNumberShouldMatch(), contained, occurType);
				return new MarkupContainsNode(contextNode, intermediate, isTargetElement, containsQuery.getDepth());
			}

			// query is a plain markup boolean query

			MarkupBooleanQuery booleanQuery = (MarkupBooleanQuery)query_;

			return new MarkupBooleanNode(booleanQuery.getMinimumNumberShouldMatch(), contained, occurType);

		}

		// Only leaf and boolean or contains queries can be turned into nodes. Any other type stops
		// the build.
		throw new IOException ("Illegal query type in SemanticWeight");

	}


	/**  
	 * Returns the current document.
	 * @see org.apache.lucene.search.Scorer#docID()
	 */
	@Override
	public int docID() {

		return document;	
	}


	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Scorer#explain(int)
	 */
	public Explanation explain(int doc) throws IOException{
		
		
		if (doc < 0){
			throw new IOException("Illegal doc in explain");
		}
		
		Explanation explain = new Explanation();
		float score = 0f;
		
		// explain can only move forward. A doc at or before the current document explains with
		// score 0.
		if (this.document < doc){
			if (advance(doc) != Integer.MAX_VALUE){
				if(this.document == doc){
					score = score();
				}
			}
		}
		
		explain.setValue(getSimilarity().tf(score));
		
		if (score > 0){
			StringBuffer descript = new StringBuffer("tf(NumberOfLegalTwigs="+numTwigRoots);
			if (countTargetElementsInScore){
				descript.append(" + NumberOfTargetElemetns="+numElements());
			}
			descript.append(")");
			explain.setDescription(descript.toString());
		}
		
		return explain;
	}
	
	@Override
	/**
	 * Advances to the next document that contains a legal twig of the query.
	 * Returns NO_MORE_DOCS when there is no such document.
	 */
	public int nextDoc() throws IOException {


		numTwigRoots = 0;
		twigsFound = false;
		targetElementsFound = false;

		int targetedDoc = document +1;
		while (true){
			try {
				while (true){
					root.checkCandidateDocument(targetedDoc, reporter);
					// Lagging leaves are advanced one at a time until no leaf remains in the
					// possibly state for this candidate.
					while (reporter.isPossiblyStatus()){
						MarkupNode puller = reporter.getLeafToMove();
						puller.advanceSpansToDoc(targetedDoc);
						root.checkCandidateDocument(targetedDoc, reporter);
					}

					if (!reporter.isNoStatus()) {
						break;
					}
					// Integer.MAX_VALUE means that some node has run out, so no further document
					// can match.
					if (reporter.getFirstPossible() == Integer.MAX_VALUE){
						// no way howthere will be another document to consider.
						return document = NO_MORE_DOCS;
					}
					// The candidate jumps to the earliest document that some node might still
					// match, skipping the documents in between.
					targetedDoc = reporter.getFirstPossible();
				}

			} catch (ReporterException e) {
				System.err.println("We got an ReporterException in next method in MarkupScorer: " + e.getMessage());
				throw new IOException("We got an ReporterException in next method in MarkupScorer: " + e.getMessage());
			}

			// An attribute root is matched by attribute occurrence in the document rather than by
			// the span event loop.
			if (root.isAttribute() ) {
				if (!root.advanceSpansToDoc(targetedDoc)){
					return document = NO_MORE_DOCS;
				}
				if (!root.nextAttributeOccurrenceInDoc(targetedDoc)){
					targetedDoc++;
					continue;
				}
				document=targetedDoc;
				currentDocScore = root.scoreOfMostRecentSuccessfulSpanOccurrence;
				return document;
			}


			prepareContextOccurrences(targetedDoc);

			MarkupContainsNode earliestSpanOwner = findEarliestEventOwner();
			// Start and end events of all contains nodes are processed in position order until the
			// root completes a twig or no events remain.
			while (earliestSpanOwner != null) {
				//Is twig found?
				if (earliestSpanOwner.checkOccurrenceAndAdvance()){
					if (earliestSpanOwner == root){
						document = targetedDoc;
						numTwigRoots = 1;
						// This is the score of the first twig only. score() later replaces it with
						// the combination of all twigs.
						currentDocScore = root.scoreOfMostRecentSuccessfulSpanOccurrence;
						return document;
					}
				}
				earliestSpanOwner = findEarliestEventOwner();
			}

			// No twig in this document; try the next one.
			targetedDoc++;
		}


	}

	/**
	 * Advance to the first document at or beyond target that contains a legal twig of the query.
	 */
	@Override
	public int advance(int target) throws IOException {

		if (target > document){
			// Setting document to target - 1 makes nextDoc begin its search at target. A target at
			// or before the current document just moves to the next one.
			document = target-1;
		}
		return nextDoc();
	}

	@Override
	public float score() throws IOException {


		// numTwigsAndTargetElements is computed, but the returned score depends only on
		// currentDocScore.
		int numTwigsAndTargetElements = 1;
		if (countLegalTwigsInScore){
			findTwigs();
			numTwigsAndTargetElements = numTwigRoots;
		}

		if (countTargetElementsInScore){
			findTagretElements();
			numTwigsAndTargetElements += elements.length;
		}

		return currentDocScore * weightValue / SUM_GEOMETRIC;
	}



	public void setCountTargetElementsInScore(boolean useTargetElementsInScore_){
		countTargetElementsInScore = useTargetElementsInScore_;
	}


	/**
	 * Finds the legal twigs in the current document and combines their scores, highest first,
	 * with weights decreasing by FACTOR.
	 *
	 * @throws IOException
	 */
	private void findTwigs() throws IOException{
		
		float [] scores = null;

		// The twig search uses up the event streams of the document, so it runs at most once per
		// document.
		if (twigsFound){
			return;
		}


		if (root.isAttribute()){

            ArrayList <Float> twigScores = new ArrayList<Float>();
			// The first attribute occurrence was already consumed by nextDoc, so its score is
			// seeded from currentDocScore.
			twigScores.add(currentDocScore);
			if(countLegalTwigsInScore){
				while(root.nextAttributeOccurrenceInDoc(document)){
					twigScores.add(root.scoreOfMostRecentSuccessfulSpanOccurrence);
				}
			}
            scores = new float [twigScores.size()];
            int i=0;
            for(Float twigScore: twigScores){
            	scores[i++] = twigScore.floatValue();
            }

		} else {
    
			MarkupContainsNode earliestSpanOwner = findEarliestEventOwner();
			while (earliestSpanOwner != null) {
				// The event loop continues from where nextDoc stopped, so the root's first twig is
				// already among its successful occurrences.
				earliestSpanOwner.checkOccurrenceAndAdvance();
				earliestSpanOwner = findEarliestEventOwner();
			}

			scores = new float[root.getSuccessfulSpanOccurrences().size()];
			int i=0;
			for (Iterator iter = root.getSuccessfulSpanOccurrences().iterator(); iter.hasNext();){
				MarkupSpanOccurrence mso = (MarkupSpanOccurrence) iter.next();
				scores[i++] = mso.getScore();
			}
		}
        
        numTwigRoots = scores.length;
		twigsFound = true;
		currentDocScore = 0f;
		// The scores are sorted in ascending order and walked from the end, so the highest score
		// gets weight 1.
		Arrays.sort(scores);

		float coeff = 1.0f;
		for(int i= scores.length-1; i>=0; i--){
			currentDocScore += scores[i] * coeff;
			coeff *= FACTOR;
		}
    }

	/**
	 * Collects the target elements of the current document.
	 * @throws IOException
	 */
	private void findTagretElements()throws IOException{

		if (targetElementsFound){
			return;
		}

		if (!twigsFound){
			findTwigs();
		}

		screenSpanOccurences();
		collectTargetElements();
		targetElementsFound = true;
		return;
	}


	/**
	 * Pools the successful occurrences of the nodes that don't lead to a target element, and drops the
	 * successful occurrences of the other nodes that lie outside every successful occurrence of their father.
	 */
	private void screenSpanOccurences(){

		// Go through the allContainsNodesInQueryTwig list from second to bottom

		MarkupContainsNode father;
		ListIterator li;
		ListIterator fathercontainedSpanOccurrences;

		// Index 0 is the root, which has no father to screen against.
		for (int i = 1; i <allContainsNodesInQueryTwig.length; i++){

			if (!allContainsNodesInQueryTwig[i].leadsToTargetElement()){
				LinkedList successful = allContainsNodesInQueryTwig[i].getSuccessfulSpanOccurrences();
				if (successful.size() > 0){
					allContainsNodesInQueryTwig[i].getSpanOccurrencesPool().addAll(successful);
					successful.clear();
				}
			} else {
				li = allContainsNodesInQueryTwig[i].getSuccessfulSpanOccurrences().listIterator();
				father = allContainsNodesInQueryTwig[i].getFather();

				while (li.hasNext()){
					MarkupSpanOccurrence liocc = (MarkupSpanOccurrence)li.next();
					fathercontainedSpanOccurrences = father.getSuccessfulSpanOccurrences().listIterator();

					boolean withinFather = false;
					while (fathercontainedSpanOccurrences.hasNext()){
						MarkupSpanOccurrence fatherOcc = (MarkupSpanOccurrence)fathercontainedSpanOccurrences.next();
						if (liocc.start() >= fatherOcc.start() && liocc.end() <= fatherOcc.end()){
							// A depth of -1 on either side skips the id nesting check, so position
							// containment alone is enough.
							if (liocc.depth() == -1 || fatherOcc.depth() == -1 ||
									(liocc.id() >= fatherOcc.id() && liocc.id() <= fatherOcc.lastID())){
								withinFather = true;
								break;
							}
						}
					}
					if (!withinFather){
						li.remove();
					}
				}
			}
		}
		return;
	}


	/**
	 * Collects the sorted, distinct ids of the successful occurrences of all target-element nodes.
	 */
	private void collectTargetElements(){

		if (!containsTargetElements()){
			elements = new int[0];
			targetElementsFound = true;
			return;
		}

		int numOfTEOccs = 0;
		for (int i = 0; i < allContainsNodesInQueryTwig.length; i++){
			if (allContainsNodesInQueryTwig[i].isTargetElement()){
				numOfTEOccs += allContainsNodesInQueryTwig[i].getSuccessfulSpanOccurrences().size();
			}
		}

		// Without this check, an empty array would be sorted and have its duplicates removed for
		// no occurrences.
		if (numOfTEOccs == 0){
			elements = new int[0];
			targetElementsFound = true;
			return;
		}

		int [] allTEOccs = new int[numOfTEOccs];


		int j=0;
		for (int i = 0; i < allContainsNodesInQueryTwig.length; i++){
			if (allContainsNodesInQueryTwig[i].isTargetElement()){
				ListIterator li = allContainsNodesInQueryTwig[i].getSuccessfulSpanOccurrences().listIterator();
				while (li.hasNext()){
					MarkupSpanOccurrence liocc = (MarkupSpanOccurrence)li.next();
					allTEOccs[j++] = liocc.id();
				}
			}
		}
		Arrays.sort(allTEOccs);
		elements = IntArrayUtils.removeDuplicates(allTEOccs);

	}

	private int numElements() throws IOException{
		findTagretElements();
		return elements.length;
	}

	public int[] getElements() throws IOException{
		findTagretElements();
		return elements;
	}

	private void prepareContextOccurrences(int docid) throws IOException{
		for (int i = 0; i < allContainsNodesInQueryTwig.length; i++){
			allContainsNodesInQueryTwig[i].prepareFirstContextOccurrenceInDoc(docid);
		}
	}

	private MarkupContainsNode findEarliestEventOwner(){

		int earliest = Integer.MAX_VALUE, who=Integer.MAX_VALUE;

		for (int i = 0; i < allContainsNodesInQueryTwig.length; i++){
			// The lowest start among all nodes wins. Ties keep the earlier node in the list.
			int start = allContainsNodesInQueryTwig[i].getNextSpanOccurrenceToCheckOnStart().start();
			if (start < earliest){earliest = start; who=i;}
		}

		// Ends are scanned from the last node, and an end wins only when strictly earlier than the
		// earliest start. At equal positions the start is processed first.
		for (int i= allContainsNodesInQueryTwig.length-1; i>=0; i--){
			MarkupSpanOccurrence endOccur = allContainsNodesInQueryTwig[i].getNextOpenSpanOccurrenceToCheckOnEnd();
			if (endOccur != null){
				if (endOccur.end() < earliest){earliest = endOccur.end(); who=i;}
			}
		}

		if (who < Integer.MAX_VALUE){
			return allContainsNodesInQueryTwig[who];
		} else {
			return null;
		}

	}

	private boolean containsTargetElements(){
		return root.leadsToTargetElement();
	}

	MarkupNode getRootNode(){
		return root;
	}

	MarkupContainsNode[] getAllContainsNodesInTwig(){
		return allContainsNodesInQueryTwig;
	}
}
