/*
 * Passes the connection and the fixed code 3 to ShortBaseValue and adds nothing of its own.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class DecimalData2 extends ShortBaseValue {
    private static String footprint = "$Revision$";

    public DecimalData2(BaseConnection con) {
        super(con, 3);
    }
}
