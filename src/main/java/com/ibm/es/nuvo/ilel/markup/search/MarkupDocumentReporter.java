/*
 * Carries one document-level verdict, YES, NO or POSSIBLY, between query nodes together with its
 * payload: the first possible document for NO, and a df with a leaf to move for POSSIBLY. Nodes
 * overwrite a single shared instance, so a caller must read any payload it needs before passing
 * the reporter on.
 */
package com.ibm.es.nuvo.ilel.markup.search;

class MarkupDocumentReporter {

    /**
     * Initial status before any setter is called; none of the status checks report it as true.
     */
    private static final int ILLEGAL_VALUE = -1;
    static final int NO = 0;
    static final int POSSIBLY = 1;
    static final int YES = 2;
    private static final String YES_STRING = "YES";
    private static final String NO_STRING = "NO";
    private static final String POSSIBLY_STRING = "POSSIBLY";

    private int status = ILLEGAL_VALUE;
    private MarkupLeafNode leafToMove;
    private int df;
    private int firstPossible;

    private static final String COPYRIGHT =
        "IBM Confidential " +
        "OCO Source Materials " +
        "\u00A9 Copyright IBM Corp. 2006, 2012. " +
        "  US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with IBM Corp.";

    public MarkupDocumentReporter() {
    }

    void setYesStatus() {
        status = YES;
    }
    /**
     * Each setter changes only its own payload fields; the fields of other statuses keep their
     * older values.
     */
    void setNoStatus(int firstPossibleValue) {
        status = NO;
        firstPossible = firstPossibleValue;
    }

    boolean isYesStatus() {
        return (status == YES);
    }
    boolean isNoStatus() {
        return (status == NO);
    }
    boolean isPossiblyStatus() {
        return (status == POSSIBLY);
    }
    void setPossiblyStatus(int dfValue, MarkupLeafNode leafValue) {
        status = POSSIBLY;
        df = dfValue;
        leafToMove = leafValue;
    }

    /**
     * Payload getters throw ReporterException when the status does not match, for example getDf
     * after setNoStatus.
     */
    int getDf() 
        throws ReporterException {
        if (status != POSSIBLY) {
            throw new ReporterException("We have not Df in status = " + getStatusString());
        }
        return df;
    }

    MarkupLeafNode getLeafToMove() 
        throws ReporterException {
        if (status != POSSIBLY) {
            throw new ReporterException("We have not leafToMove in status = " + getStatusString());
        }
        return leafToMove;
    }

    int getFirstPossible() 
        throws ReporterException {
        if (status != NO) {
            throw new ReporterException("We have not firstPossible in status = " + getStatusString());
        }
        return firstPossible;
    }

    /**
     * Any status other than YES or NO, including the initial one, is named POSSIBLY.
     */
    private String getStatusString () {
        if (status == YES) {
            return YES_STRING;
        } else if (status == NO) {
            return NO_STRING;
        } else {
            return POSSIBLY_STRING;
        }
    }
}
