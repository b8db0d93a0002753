/*
 * Reuses the googlebigqueryphoenix Server unchanged under this package name.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.entry;

public class Server extends com.ibm.fluidquery.googlebigqueryphoenix.sql.server.Server {}
