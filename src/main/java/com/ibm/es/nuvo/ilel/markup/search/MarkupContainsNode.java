/*
 * Evaluates one "contains" step of a markup query, in which the spans of a context leaf must
 * enclose matches of a boolean contents subtree. At document level, checkCandidateDocument merges
 * the context's verdict and the contents' verdict in one shared MarkupDocumentReporter. Within a
 * document, prepareFirstContextOccurrenceInDoc resets the state. Repeated
 * checkOccurrenceAndAdvance calls then handle two kinds of event in position order: testing the
 * next context span at its start, and testing the open occurrence with the earliest end once that
 * end is reached. Occurrence objects cycle between a pool, an open list and a successful list, and
 * child nodes read their father's lists to decide whether a new context span can matter. Attribute
 * contexts are matched instead through testNextSpanOccurrence and nextAttributeOccurrenceInDoc.
 */
package com.ibm.es.nuvo.ilel.markup.search;

import com.ibm.es.nuvo.ilel.markup.search.spans.TagSpans;
import com.ibm.es.nuvo.ilel.markup.util.BooleanQueryToString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class MarkupContainsNode implements MarkupNode {

    /**
     * Leaf whose spans supply the candidate enclosing occurrences; this node advances it as
     * occurrences are consumed.
     */
    private MarkupLeafNode context;
    private MarkupBooleanNode contents;
    /**
     * Nearest enclosing non-attribute contains node, set by preProcessTree; it stays null for the
     * root and for attribute nodes.
     */
    private MarkupContainsNode father = null;
    private boolean contextIsTag = false;
    /**
     * True only when the context is a tag and the constructor was asked to mark a target.
     */
    private boolean isTargetElement = false;
    /**
     * Set on a target node and on each node above it through father links; it lets
     * isAnyFatherOccurrenceInterested also look at the father's successful occurrences.
     */
    private boolean leadsToTargetElement = false;
    /**
     * Structural relation to an enclosing occurrence. Negative values require the context to be at
     * least |depth|-1 levels deeper, positive values require exactly depth levels deeper, and 0
     * requires the same tag id. Example: with depth -3 and an enclosing tag at depth 2, tags at
     * depth 4 or deeper are accepted, because 3-1 <= t-2 gives t >= 4.
     */
    private int depth;
    /**
     * Recycled occurrence objects handed out by getEmptySpanOccurrence; it is refilled by open
     * occurrences that fail their end check and by both lists when a new document starts.
     */
    private LinkedList spanOccurrencesPool = null;
    private LinkedList openSpanOccurrences = null;             // Open spans are already checked on start and wait for their end.
    /**
     * Occurrences whose contents matched; testEndingOpenSpanOccurrence searches this list, child
     * nodes read it, and it is emptied at each new document.
     */
    private LinkedList successfulSpanOccurrences = null;
    /**
     * Working occurrence for the context's current span. When it is moved into the open or
     * successful list, a pooled object replaces it; it is set to infinity once the context leaves
     * the current document.
     */
    private MarkupSpanOccurrence nextSpanOccurrenceToCheckOnStart = null;
    /**
     * Open occurrence with the smallest end, or null when none is open; nextEventIsStart compares
     * it with the working occurrence to choose the next event.
     */
    private MarkupSpanOccurrence nextOpenSpanOccurrenceToCheckOnEnd = null;
    /**
     * Document currently being scanned; advanceToNextContextOccurrence treats context spans beyond
     * it as exhausted.
     */
    private int nowCheckingDocid;
    /**
     * Reporter used only for this node's own contents tests, separate from the reporters that
     * callers pass in.
     */
    private MarkupTwigReporter reporter = null;
    /**
     * Sub-boolean count of the contents, used to size each new MarkupSpanOccurrence.
     */
    private int numofSubBooleans;
    /**
     * Score of the occurrence most recently recorded as successful, updated on every path that
     * records a success.
     */
    protected float scoreOfMostRecentSuccessfulSpanOccurrence;

    private static final String COPYRIGHT =
        "IBM Confidential " +
        "OCO Source Materials " +
        "\u00A9 Copyright IBM Corp. 2006, 2012. " +
        "  US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with IBM Corp.";



    public MarkupContainsNode(MarkupLeafNode leafContext,
                              MarkupBooleanNode booleanContents,
                              boolean targetElement,
                              int depthValue) {

        this.contents = booleanContents;
        this.context = leafContext;
        // Tag contexts are recognised by their spans' type; the target flag is dropped for any
        // other context.
        this.contextIsTag = (context.spans() instanceof TagSpans);
        this.isTargetElement = (contextIsTag ? targetElement : false);
        this.depth = depthValue;
        this.spanOccurrencesPool = new LinkedList();
        this.openSpanOccurrences = new LinkedList();
        this.successfulSpanOccurrences = new LinkedList();            
        // Counted once here, because every occurrence allocated later needs the same size.
        this.numofSubBooleans = contents.countNumofSubBooleans();
        this.nextSpanOccurrenceToCheckOnStart = new MarkupSpanOccurrence(this.numofSubBooleans);
        this.reporter = new MarkupTwigReporter();

    }
		
    /**
     * Merges document-level verdicts: the context is checked first, then the contents, leaving one
     * combined status in documentReporter. Example: if the context says NO with first possible 5
     * and the contents say NO with 9, the result is NO with 9, the larger bound. If the contents
     * are not NO, the result is NO with the context's bound.
     */
    public void checkCandidateDocument(int docid,
                                       MarkupDocumentReporter documentReporter)
        throws ReporterException {

        context.checkCandidateDocument(docid,documentReporter);

        if (documentReporter.isNoStatus()) {

            // Read before the contents call, which overwrites the shared reporter.
            int contextFirstPossible = documentReporter.getFirstPossible();
            contents.checkCandidateDocument(docid,documentReporter);
            if (!documentReporter.isNoStatus()) {
                documentReporter.setNoStatus(contextFirstPossible);
            } else {
                int firstPossible = documentReporter.getFirstPossible();
                firstPossible = (contextFirstPossible>firstPossible ? contextFirstPossible : firstPossible);
                documentReporter.setNoStatus(firstPossible);
            }
            return;

        } else if (documentReporter.isYesStatus()) {

            // When the context is YES, the result is whatever the contents report.
            contents.checkCandidateDocument(docid,documentReporter);
            return;

        } else if (documentReporter.isPossiblyStatus()) {

            // Saved because the contents call overwrites the df and the leaf.
            int df = documentReporter.getDf();
            MarkupLeafNode leafToMove = documentReporter.getLeafToMove();
            contents.checkCandidateDocument(docid,documentReporter);
            // If the contents are YES, the context's POSSIBLY is restored; if they are NO, NO
            // stands. If both are POSSIBLY, the smaller df wins: context df 3 against contents df
            // 10 restores the context as the leaf to move.
            if (documentReporter.isYesStatus()) {
                documentReporter.setPossiblyStatus(df,leafToMove);
                return;
            } else if (documentReporter.isNoStatus()) {
                return;
            } else if (df<documentReporter.getDf()) {
                documentReporter.setPossiblyStatus(df,leafToMove);
            }
        }
    }


    /**
     * Reports through twigReporter whether this node's context can enclose occ. For non-attribute
     * nodes, only the working occurrence's position is compared with occ. For attributes, the
     * current tag is matched structurally against occ, and then the contents are tested on that
     * tag.
     */
    public void testNextSpanOccurrence(MarkupSpanOccurrence occ,MarkupTwigReporter twigReporter)
        throws IOException {
        //
        //  This method is now only for consume-nodes (i.e. not
        //  attributes).
        //
        if (!isAttribute()) {

            // NEVER when the working occurrence is in a later document, NO when it starts after
            // occ ends, and otherwise PENDING, leaving the decision for later.
            if (nextSpanOccurrenceToCheckOnStart.doc() > occ.doc()) {
                twigReporter.setNeverStatus();
                return;
            } if (nextSpanOccurrenceToCheckOnStart.start() > occ.end()) {
                twigReporter.setNoStatus();
            } else {
                twigReporter.setPendingSpanStatus();
            }
            return;
        }

        //
        //  These actions are relevant only in the case of attributes.
        //
        TagSpans tagSpans = ((TagSpans) context.spans());
        // A tag in a later document can never match. A tag with an id before occ.id asks the
        // caller to move this context forward, as POSSIBLY with the context's df.
        if (tagSpans.doc() > occ.doc()) {

            twigReporter.setNeverStatus();
            return;

        } else if (tagSpans.id() < occ.id()) {

            twigReporter.setPossiblyStatus(context.getDf(),context);
            return;

        } else if ( (tagSpans.depth() == -1 &&
                          ((depth < 0 &&
                            tagSpans.id() >= occ.id() &&
                            tagSpans.id() <= occ.lastID()) ||
                           (depth > 0 &&
                            tagSpans.id() >= occ.id() &&
                            tagSpans.id() <= occ.lastID()) ||
                           (depth == 0 &&
                            tagSpans.id() == occ.id()))) ||
                    (tagSpans.depth() != -1 &&
                     ((depth < 0 &&
                       tagSpans.id() >= occ.id() &&
                       tagSpans.id() <= occ.lastID() &&
                       (Math.abs(depth)-1 <= tagSpans.depth()-occ.depth())) ||
                      (depth > 0 &&
                       tagSpans.depth() == depth+occ.depth() &&
                       tagSpans.id() > occ.id() &&
                       tagSpans.id() <= occ.lastID()) ||
                      (depth == 0 &&
                       tagSpans.id() == occ.id())))
                ) {

            // Reached when the tag id lies in occ's id range up to occ.lastID (equal to occ.id
            // when depth is 0) and, if the tag's depth is known, the depth rule also holds.
            // Example: depth 1 with occ at depth 2 needs a tag at depth 3 with an id in (occ.id,
            // occ.lastID]. Each such match counts one occupied position in occ.
            twigReporter.setYesStatus();
            occ.incrementNumOfPositionsOccupiedByQueryWords(1);

        } else if (depth != 0 &&
                   tagSpans.id() < occ.lastID()) {
            // A tag that fails but is still before occ.lastID with depth != 0 may be followed by a
            // matching one, so the context advances and POSSIBLY asks for a retry; NO is reported
            // if the context is exhausted.
            if (!context.advanceSpans()) {
                twigReporter.setNoStatus();
                return;
            } else {
                twigReporter.setPossiblyStatus(context.getDf(),context);
                return;
            }
        } else {
            twigReporter.setNoStatus();
            return;
        }

        // With no contents, the structural match alone leaves YES.
        if (contents.getHasNoContent()) {
            return;
        }
        // Contents are tested on the matched tag. Each POSSIBLY names a leaf to advance to the
        // tag's position before the next test, until some other status results; a
        // ReporterException is rethrown as IOException.
        nextSpanOccurrenceToCheckOnStart.setFromTagSpans((TagSpans) context.spans());
        nextSpanOccurrenceToCheckOnStart.resetIndexIntoNPIB();
        contents.testNextSpanOccurrence(nextSpanOccurrenceToCheckOnStart,twigReporter);

        while (twigReporter.isPossiblyStatus()) {
            try{
                twigReporter.getLeafToMove().advanceSpansToPositionInDoc(nextSpanOccurrenceToCheckOnStart);
            } catch(ReporterException e){
                e.printStackTrace();
                throw (new IOException(e.getMessage()));
            }
            nextSpanOccurrenceToCheckOnStart.resetIndexIntoNPIB();
            contents.testNextSpanOccurrence(nextSpanOccurrenceToCheckOnStart,twigReporter);
        }

        // The contents failed on this tag, but a later tag may still lie inside occ, so the
        // context moves on and POSSIBLY requests another try.
        if (twigReporter.isNoStatus() &&
                   depth != 0 &&
                   tagSpans.id() < occ.lastID()) {
            if (!context.advanceSpans()) {
                twigReporter.setNoStatus();
                return;
            } else {
                twigReporter.setPossiblyStatus(context.getDf(),context);
                return;
            }
        } 
    }

    /**
     * Called when the open occurrence occ reaches its end. Reports YES for the first successful
     * occurrence of this node lying inside occ in the required relation, adding its
     * occupied-position count to occ, and NO otherwise; attribute nodes report IRRELEVANT.
     */
    public void testEndingOpenSpanOccurrence(MarkupSpanOccurrence occ,MarkupTwigReporter twigReporter) {
        if (isAttribute()) {
            twigReporter.setIrrelevantStatus();
            return;
        }

        //
        //  Is there a matching successful span occurrence?
        //
        twigReporter.setNoStatus();
        if (successfulSpanOccurrences.size()==0) {
            return;
        }
        MarkupSpanOccurrence liocc;
        ListIterator li = successfulSpanOccurrences.listIterator();
        while (li.hasNext()) {
            liocc = (MarkupSpanOccurrence)li.next();
            // If either depth is -1, only start and end positions are compared, and only when this
            // node's depth is -1.
            if (occ.depth() == -1 ||
                liocc.depth() == -1) {

                if (depth == -1 &&
                    occ.start() <= liocc.start() &&
                    liocc.end() <= occ.end()) {
                    occ.incrementNumOfPositionsOccupiedByQueryWords(liocc.getNumOfPositionsOccupiedByQueryWords());
                    twigReporter.setYesStatus();
                    return;
                }

            } else {

                //
                //  Else both liocc and occ have valid depths.
                //
                if (occ.id() < liocc.id()               && // don't allow same id
                    liocc.id() <= occ.lastID()  &&            // liocc must be inside occ
                    ((depth < 0 &&                              // corresponding to ancestor-or-self or ancestor
                      occ.depth() + Math.abs(depth) - 1 <= liocc.depth()) ||
                     (depth >= 0 &&                             // corresponding to child node or this node
                      occ.depth() + depth == liocc.depth()))) {
                    // Example: depth -2 with occ at depth 1 accepts a successful occurrence at
                    // depth 2 or deeper whose id lies in (occ.id, occ.lastID].
                    occ.incrementNumOfPositionsOccupiedByQueryWords(liocc.getNumOfPositionsOccupiedByQueryWords());
                    twigReporter.setYesStatus();
                    return;
                }
            }
        }
    }

    /**
     * A contains node adds no sub-boolean slots to an enclosing count; its own contents are
     * counted in its constructor.
     */
    public int countNumofSubBooleans() {
        return 0;
    }

    /**
     * Adds non-attribute nodes to allcontains in pre-order, each before its descendants, and links
     * each to fatherNode. father is set before setLeadsToTargetElement, so the flag climbs to
     * every ancestor. Attribute nodes and their subtrees are not visited.
     */
    public void preProcessTree(MarkupContainsNode fatherNode,
                               ArrayList allcontains) {
        if (!isAttribute()) {

            allcontains.add(this);
            this.father = fatherNode;
            if (isTargetElement) {
                setLeadsToTargetElement();
            }
            contents.preProcessTree(this,allcontains);
        }
    }


    public String toString(int indent) {
        String result = "ContainsQuery : " + context.toString() + "\n";
        result += BooleanQueryToString.indentToString(indent+2) + contents.toString(indent+2);
        return result;
    }

    public String toString() {
        return toString(0);
    }

    //
    //  This method is only called on nodes whose contexts are tag-spans.
    //  so we know isTag.
    //
    
    boolean nextAttributeOccurrenceInDoc(int docid) 
        throws IOException {
        //
        //  At this point, this-node is some attribute value of interest.
        //  As we move the context spans forward, we check all matches
        //  against the query tree.
        //
        while (context.spans().doc() == docid) {
            // Each tag of docid becomes the working occurrence in turn; a tag whose depth fails
            // the rule gets NO without testing the contents.
            nextSpanOccurrenceToCheckOnStart.setFromTagSpans((TagSpans) context.spans());
            nextSpanOccurrenceToCheckOnStart.resetIndexIntoNPIB();

            //
            //  If the depth of the context is insufficient, do not check
            //  the contents of the node, just advance the context spans.
            //
            if (nextSpanOccurrenceToCheckOnStart.depth() == -1 ||
                (depth < 0 &&
                 Math.abs(depth) - 1 <= nextSpanOccurrenceToCheckOnStart.depth()) ||
                (depth >= 0 && depth == nextSpanOccurrenceToCheckOnStart.depth())
                ) {

                // A ReporterException inside this loop is only logged, and the retest still runs.
                contents.testNextSpanOccurrence(nextSpanOccurrenceToCheckOnStart,reporter);

                while (reporter.isPossiblyStatus()) {
                    try{
                        reporter.getLeafToMove().advanceSpansToPositionInDoc(nextSpanOccurrenceToCheckOnStart);
                    } catch(ReporterException e){
                        System.err.println("error in using reporter");
                    }
                    nextSpanOccurrenceToCheckOnStart.resetIndexIntoNPIB();
                    contents.testNextSpanOccurrence(nextSpanOccurrenceToCheckOnStart,reporter);
                }
            } else {
                reporter.setNoStatus();
            }
            // The context advances after every test, so returning true leaves it on the tag after
            // the match; false means the context has left docid.
            context.advanceSpans();

            if (reporter.isYesStatus()) {
                this.scoreOfMostRecentSuccessfulSpanOccurrence = nextSpanOccurrenceToCheckOnStart.getScore();
                return true;
            }
        }
        return false;
    }


    /**
     * An end check goes first only when the earliest open end is strictly before the next start;
     * on a tie, or with nothing open, the start is handled.
     */
    private boolean nextEventIsStart () {
        //
        //  We take responsibility for checking the event that first occurs,
        //  either the nextOpenSpanOccurrenceToCheckOnEnd or the 
        //  nextSpanOccurrenceToCheckOnStart...
        if (nextOpenSpanOccurrenceToCheckOnEnd != null &&
            nextOpenSpanOccurrenceToCheckOnEnd.end() < nextSpanOccurrenceToCheckOnStart.start()) {
            return false;
        } 
        return true;
    }
    

    /**
     * Handles one event and returns true only when it records a successful occurrence;
     * prepareFirstContextOccurrenceInDoc must have set up the document first.
     */
    boolean checkOccurrenceAndAdvance () throws IOException {
        if (nextEventIsStart()) {

            return checkStartingSpanOccurrenceOnStartAndAdvance();

        } else {

            return checkOpenSpanOccurrenceOnEndAndAdvance();

        }
    }

    private boolean checkStartingSpanOccurrenceOnStartAndAdvance ()
        throws IOException {
        // A context span that no father occurrence could contain is skipped without testing the
        // contents.
        if (!isAnyFatherOccurrenceInterested()) {

            advanceToNextContextOccurrence();
            return false;
        }

        nextSpanOccurrenceToCheckOnStart.resetIndexIntoNPIB();
        // Full tag details are filled in only when the occurrence reports them missing, since the
        // advance steps fill only a partial form.
        if (nextSpanOccurrenceToCheckOnStart.needsToCompleteDetails()) {
            nextSpanOccurrenceToCheckOnStart.setFromTagSpans_complete((TagSpans) context.spans());
        }
        contents.testNextSpanOccurrence(nextSpanOccurrenceToCheckOnStart,reporter);

        while (reporter.isPossiblyStatus()) {
            try{
                reporter.getLeafToMove().advanceSpansToPositionInDoc(nextSpanOccurrenceToCheckOnStart);
            } catch(ReporterException e){
                e.printStackTrace();
                throw (new IOException(e.getMessage()));
            }
            nextSpanOccurrenceToCheckOnStart.resetIndexIntoNPIB();
            contents.testNextSpanOccurrence(nextSpanOccurrenceToCheckOnStart,reporter);
        }

        // On NEVER, the working occurrence goes to infinity and the context is not advanced, so
        // only pending end checks remain in this document.
        if (reporter.isNeverStatus()) {

            //
            //  The contents can never match here, so there is no
            //  point in continuing.
            //
            nextSpanOccurrenceToCheckOnStart.setInfinity();
            return false;
        }

        //
        //  If an open or a successful span occurrence was found,
        //  create a new occurrence and let us check subsequent
        //  spans from there.
        //
        if (!reporter.isNoStatus()) {

            //
            //  Move spanOccurrence from startingSpans to either open
            //  or successful occurrences and replace startingSpan.
            //
            MarkupSpanOccurrence checkOnStart = nextSpanOccurrenceToCheckOnStart;
            if (reporter.isYesStatus()) {

                successfulSpanOccurrences.add(checkOnStart);
                this.scoreOfMostRecentSuccessfulSpanOccurrence = checkOnStart.getScore();

            } else {

                openSpanOccurrences.add(checkOnStart);
                // The earliest-end pointer is updated here as each open occurrence is added, so no
                // scan is needed on this path.
                if (nextOpenSpanOccurrenceToCheckOnEnd == null ||
                    checkOnStart.end() < nextOpenSpanOccurrenceToCheckOnEnd.end()) {
                    //
                    //  Remember the open occurrence with the earliest end.
                    //
                    nextOpenSpanOccurrenceToCheckOnEnd = checkOnStart;
                }
            }
            nextSpanOccurrenceToCheckOnStart = getEmptySpanOccurrence();
        }
        advanceToNextContextOccurrence();
        return reporter.isYesStatus();
    }

    /**
     * A context span still in nowCheckingDocid fills the working occurrence, in partial tag form
     * or plain-span form; otherwise the occurrence is set to infinity.
     */
    private void advanceToNextContextOccurrence()
        throws IOException {
        if (context.advanceSpans() &&
            context.spans().doc()<=nowCheckingDocid) {
            if (contextIsTag) {
                nextSpanOccurrenceToCheckOnStart.setFromTagSpans_diet((TagSpans) context.spans());
            } else {
                nextSpanOccurrenceToCheckOnStart.setFromSpansNotTag(context.spans());
            }
        } else {
            //
            //  This line of code sets nextSpanOccurrenceToCheckOnStart.doc() to infinity.
            //
            nextSpanOccurrenceToCheckOnStart.setInfinity();
        }
    }



    /**
     * Requires nextOpenSpanOccurrenceToCheckOnEnd to be non-null, as it is whenever
     * nextEventIsStart returns false. The occurrence goes to the successful list on YES and to the
     * pool otherwise, and the earliest end is found again by a linear scan that keeps the first
     * occurrence on ties.
     */
    private boolean checkOpenSpanOccurrenceOnEndAndAdvance () {
        //
        //  We always advance when we call checkOpenSpanOccurrenceOnEnd.
        //  We should already have verified that nextOpenSpanOccurrenceToCheckOnEnd
        //  can be checked on this span.
        //
        MarkupSpanOccurrence checkOnEnd = nextOpenSpanOccurrenceToCheckOnEnd;
        checkOnEnd.resetIndexIntoNPIB();
        contents.testEndingOpenSpanOccurrence(checkOnEnd,reporter);
        openSpanOccurrences.remove(checkOnEnd);
        if (reporter.isYesStatus()) {
            successfulSpanOccurrences.add(checkOnEnd);
            this.scoreOfMostRecentSuccessfulSpanOccurrence = checkOnEnd.getScore();
        } else {
            spanOccurrencesPool.add(checkOnEnd);          
        }
        nextOpenSpanOccurrenceToCheckOnEnd = null;
        if (openSpanOccurrences.size() > 0) {
            nextOpenSpanOccurrenceToCheckOnEnd = (MarkupSpanOccurrence) openSpanOccurrences.getFirst(); 

            //
            //  Find the open occurrence with the earliest end.
            //
            Iterator it = openSpanOccurrences.iterator();
            while (it.hasNext()) {
                MarkupSpanOccurrence occ = (MarkupSpanOccurrence) it.next(); 
                if (occ.end() < nextOpenSpanOccurrenceToCheckOnEnd.end()) {
                    nextOpenSpanOccurrenceToCheckOnEnd = occ;
                }
            }
        }
        return reporter.isYesStatus();
    }




    /**
     * Decides whether the current context span can lie inside an occurrence of the father. For the
     * root, depth -1 accepts everything; otherwise the absolute depth must fit, so depth 2 needs
     * depth 2 and depth -2 needs depth 1 or more. For a child, any containing open occurrence of
     * the father counts, and also a successful one when this node leads to the target element.
     */
    private boolean isAnyFatherOccurrenceInterested() {
        if (father == null) {
            if (depth == -1) {
                return true;
            } 
            nextSpanOccurrenceToCheckOnStart.setFromTagSpans_complete((TagSpans) context.spans());
            if ((depth >= 0 &&
                 depth == nextSpanOccurrenceToCheckOnStart.depth()) ||
                (depth < 0 && Math.abs(depth) - 1 <= nextSpanOccurrenceToCheckOnStart.depth())) {
                return true;
            }
            return false;
        }

        //
        //  Is anyone still home?
        //
        if (father.getOpenSpanOccurrences().size()>0) {
            if (nextSpanOccurrenceToCheckOnStart.needsToCompleteDetails()) {
                nextSpanOccurrenceToCheckOnStart.setFromTagSpans_complete((TagSpans) context.spans());
            }
            ListIterator li = father.getOpenSpanOccurrences().listIterator();
            while (li.hasNext()) {
                MarkupSpanOccurrence occ = (MarkupSpanOccurrence) li.next();
                if (isNowWithin(occ)) {
                    return true;
                }
            }
        }

        //
        //  If this-node does lead to target-element, check successfulSpanOccurrences...
        //
        if (leadsToTargetElement) {
            if (father.getSuccessfulSpanOccurrences().size()>0) {
                if (nextSpanOccurrenceToCheckOnStart.needsToCompleteDetails()) {
                    nextSpanOccurrenceToCheckOnStart.setFromTagSpans_complete((TagSpans) context.spans());
                }
                ListIterator li = father.getSuccessfulSpanOccurrences().listIterator();
                while (li.hasNext()) {
                    MarkupSpanOccurrence occ = (MarkupSpanOccurrence) li.next();
                    if (isNowWithin(occ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The working occurrence must end no later than occ. For tag contexts where both depths are
     * known, its id must lie in (occ.id, occ.lastID] and the depth rule must hold; for example,
     * depth 1 with occ at depth 3 needs depth 4. Other contexts compare only ends.
     */
    private boolean isNowWithin(MarkupSpanOccurrence occ) {
        MarkupSpanOccurrence thisocc = nextSpanOccurrenceToCheckOnStart;

        if (thisocc.end()>occ.end()) {
            return false;
        }

        // If this-node is a tag.
        // We need to test for child.  For ancestor-or-self and ancestor...
        //
        if (contextIsTag) {

            if ((thisocc.depth() >= 0     ) &&
                (occ.depth() >= 0)) {
                if (thisocc.id() <= occ.id() ||
                    thisocc.id() > occ.lastID()) {
                    return false;
                }
                if ((depth < 0 &&
                     thisocc.depth() - occ.depth() < Math.abs(depth) - 1) ||
                    (depth >= 0 &&
                     thisocc.depth() != depth + occ.depth())) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Prepares for docid: both lists return to the pool, the contents and the context move to
     * docid, and the working occurrence is filled or set to infinity if the context has passed
     * docid. nowCheckingDocid is set here because advanceToNextContextOccurrence bounds on it.
     */
    void prepareFirstContextOccurrenceInDoc(int docid) 
        throws IOException {
        //
        //  At this time, we don't care about any of our current
        //  successful or open span occurrences.  These belong to
        //  the previous doc, so they go back to the pool.
        //
        if (openSpanOccurrences.size()>0) {
            spanOccurrencesPool.addAll(openSpanOccurrences);
            openSpanOccurrences.clear();
        }
        if (successfulSpanOccurrences.size()>0) {
            spanOccurrencesPool.addAll(successfulSpanOccurrences);
            successfulSpanOccurrences.clear();
        }
        advanceSpansToDoc(docid);
        nowCheckingDocid = docid;
        if (context.spans().doc()>docid) {
            nextSpanOccurrenceToCheckOnStart.setInfinity();
        } else {
            if (contextIsTag) {
                nextSpanOccurrenceToCheckOnStart.setFromTagSpans_diet((TagSpans) context.spans());
            } else {
                nextSpanOccurrenceToCheckOnStart.setFromSpansNotTag(context.spans());
            }
        }
        nextOpenSpanOccurrenceToCheckOnEnd = null;
    }


    /**
     * The pool is used last-in first-out, and a new object is allocated only when it is empty.
     */
    private MarkupSpanOccurrence getEmptySpanOccurrence() {
        if (spanOccurrencesPool.size() == 0) {
            return new MarkupSpanOccurrence(numofSubBooleans);
        } else {
            return (MarkupSpanOccurrence) spanOccurrencesPool.removeLast(); 
        }
    }


    /**
     * The contents move first; if they report false, the context is left in place and false is
     * returned.
     */
    public boolean advanceSpansToDoc(int docid)
        throws IOException {
        if (!contents.advanceSpansToDoc(docid)) {
            return false;
        }
        return context.advanceSpansToDoc(docid);
    }

    public MarkupSpanOccurrence getNextSpanOccurrenceToCheckOnStart() {
        return nextSpanOccurrenceToCheckOnStart;
    }

    public MarkupSpanOccurrence getNextOpenSpanOccurrenceToCheckOnEnd() {
        return nextOpenSpanOccurrenceToCheckOnEnd;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect this node.
     */
    public LinkedList getSuccessfulSpanOccurrences() {
        return successfulSpanOccurrences;
    }

    private LinkedList getOpenSpanOccurrences() {
        return openSpanOccurrences;
    }

    LinkedList getSpanOccurrencesPool() {
        return spanOccurrencesPool;
    }

    /**
     * Marks this node and then each ancestor reached through father; ancestors are reached only if
     * father is already set.
     */
    void setLeadsToTargetElement() {
        this.leadsToTargetElement = true;
        if (father != null) {
            father.setLeadsToTargetElement();
        }
    }

    public boolean leadsToTargetElement() {
        return this.leadsToTargetElement;
    }

    boolean isAttribute() { return context.isAttribute(); }
    boolean isTargetElement() {return isTargetElement; }
    public MarkupContainsNode getFather() {return father;}
		
    public MarkupLeafNode getContext(){return context;}

}
