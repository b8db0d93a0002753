/*
 * Declares what a pooled connection gives callers: its JDBC connection, cached prepared statements
 * chosen by index, dropping a closed statement, and reopening.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

import java.sql.Connection;
import java.sql.PreparedStatement;

public interface PooledConnectionHandle {

  void reopen() throws PhoenixException;

  PreparedStatement getStatement(int sqlStatementIdx) throws PhoenixException;

  Connection getConnection() throws PhoenixException;

  void closeStatement(int sqlStatementIdx);

}
