/*
 * Checked exception with a message, thrown by MarkupTwigReporter when df or the leaf to move is
 * requested outside the POSSIBLY status.
 */
package com.ibm.es.nuvo.ilel.markup.search;

class ReporterException extends Exception {

	private static final long serialVersionUID = 8250952785810223377L;
	private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	ReporterException(String s) {
		super(s);
	}

}
