/*
 * Signals an archive the zip parser cannot open, carrying a Message built from one of two codes:
 * MESSAGE_CODE for corrupted or unsupported archives, PROTECTED_MESSAGE_CODE for encrypted ones.
 */
package com.ibm.es.nuvo.parser.zip;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.parser.ParserException;

public class UnsupportedArchiveFormatException extends ParserException {
        private static final String copyright = "Example Confidential OCO Source Materials " +
                "\u00A9 Copyright Example Corp. 2006, 2012.   " +
                "US Government Users Restricted Rights - Use, duplication or disclosure " +
                "restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
   

        public final static String MESSAGE_CODE    = "G0326E.UNSUPPORTED_ARCHIVE_FORMAT";
        public final static String PROTECTED_MESSAGE_CODE    = "G0347E.PROTECTED_ARCHIVE_FORMAT";
   



    /**
     * In ZIPParser the Message also carries the converted uri as its argument.
     */
    public UnsupportedArchiveFormatException(Message msg) {
        super(msg);
    }
}
