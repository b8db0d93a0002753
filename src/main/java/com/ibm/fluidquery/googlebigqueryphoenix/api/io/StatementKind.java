package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * Category of an SQL statement.
 */
public enum StatementKind {
    /**
     * DQL covers queries, DML covers data changes, and DDL covers schema changes.
     */
    DQL,
    DML,
    DDL
}
