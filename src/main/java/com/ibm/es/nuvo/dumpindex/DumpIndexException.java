package com.ibm.es.nuvo.dumpindex;

/**
 *  Signals an error in the index dump tool.
 */
public class DumpIndexException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor is package-private, so this exception is created only within the dumpindex
     * package.
     */
    DumpIndexException(String e) {
        super(e);
    }
}
