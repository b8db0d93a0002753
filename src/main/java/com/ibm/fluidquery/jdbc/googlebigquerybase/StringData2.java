/*
 * Passes the connection and the fixed code 1 to ByteData, with no behavior of its own.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class StringData2 extends ByteData {

    static private String footprint = "$Revision$";

    public StringData2(final BaseConnection connection) {
        super(connection, 1);
    }

}
