package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Where the files of a database are kept: in the file system, or in a JDBC database that the
 * connection's persistence information names.
 */
public enum DatabaseURLType
{
    S_FILE,
    /**
     * The location of the files comes from the connection's persistence information.
     */
    S_JDBC
}
