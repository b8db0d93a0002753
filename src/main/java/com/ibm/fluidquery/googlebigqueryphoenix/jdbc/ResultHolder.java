package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;

/**
 * Links a result to the Connection2 it came from.
 */
class ResultHolder
{
    static String footprint = "$Revision$";

    Connection2 source;

    ResultHolder(Connection2 source)
    {
        this.source = source;
    } // end of ResultHolder(Connection2 source)

} // end of class ResultHolder
