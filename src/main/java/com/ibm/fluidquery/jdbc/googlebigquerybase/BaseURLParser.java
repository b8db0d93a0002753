package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * This is the interface used to parse the 
 * JDBC Connection URL.
 */

////////////////////////////////////
// interface BaseURLParser
////////////////////////////////////
public  interface BaseURLParser 
{                                
    String footprint = "$Revision$";

    /**
     * Parses the JDBC Connection URL.
     * @param driverName The name of the driver.
     * @param urlStr The JDBC Connection string.
     * @param p The connection properties that contain the context for the connection.
     * @return Boolean true or false.
     * @throws SQLException
     */
    boolean parse(String driverName, String urlStr, BaseConnectionProperties p) throws SQLException;
}
