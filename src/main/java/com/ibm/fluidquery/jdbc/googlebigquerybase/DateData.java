/*
 * Configures BooleanData with the connection and the fixed code 9.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class DateData extends BooleanData {

    public DateData(final BaseConnection connection) {
        super(connection, 9);
    }

}
