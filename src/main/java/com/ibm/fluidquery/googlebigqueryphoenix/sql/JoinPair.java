package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A join found in a statement: the scan of the joined table and the relationship that joins it
 * to the scan of the table it is joined to.
 */
public class JoinPair
{
    /** The scan of the joined table. */
    public final ScanNode scan;
    /** The relationship of the join. */
    public final TableRelationship relationship;
    /** The scan of the joined table, as the first part of the pair. */
    public final ScanNode first;
    /** The relationship of the join, as the second part of the pair. */
    public final TableRelationship second;
    /** The scan of the table joined to. */
    final ScanNode parent;

    /**
     * first and second are the same objects as scan and relationship.
     */
    public JoinPair(ScanNode parent, ScanNode scan, TableRelationship relationship) {
        this.parent = parent;
        this.scan = scan;
        this.relationship = relationship;
        this.first = scan;
        this.second = relationship;
    }

    /**
     * Takes from the list the next join to the given scan, or null.
     *
     * @param strict true when the caller attaches the pair as a child clause, false as a join of
     *            the clause's own table; either way the pair leaves the list
     */
    public static JoinPair poll(ArrayList<JoinPair> pairs, ScanNode parent, boolean strict) {
        // strict is not read, so poll and findNext behave alike and both remove the pair they
        // return.
        return next(pairs, parent);
    }

    /** Takes from the list the next join to the given scan, or null; see {@link #poll}. */
    public static JoinPair findNext(ArrayList<JoinPair> pairs, ScanNode parent, boolean strict) {
        return next(pairs, parent);
    }

    private static JoinPair next(ArrayList<JoinPair> pairs, ScanNode parent) {
        for (Iterator<JoinPair> it = pairs.iterator(); it.hasNext();) {
            JoinPair pair = it.next();
            // The parent is matched by identity; the earliest pair in list order is taken.
            if (pair.parent == parent) {
                // Removing through the iterator keeps the loop from throwing
                // ConcurrentModificationException.
                it.remove();
                return pair;
            }
        }
        return null;
    }
}
