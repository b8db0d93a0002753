/*
 * Drives a JDBC connection for an interactive console and reports every outcome through the
 * InteractiveSql it was given. Credentials and the isolation request are stored first and take
 * effect on the next connect. That call also creates the one Statement that every later execute
 * reuses. Transaction commands and execute require a live connection and print an error instead of
 * throwing. The list methods run fixed INFORMATION_SCHEMA queries with LIKE patterns through a
 * separate PreparedStatement each time.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.phoenix.api.core.ResultPrinter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class SqlSession implements AutoCloseable {

  /**
   * Receives every message and error, and supplies the default query and the stream used for
   * metadata grids.
   */
  final InteractiveSql output;

  Connection connection = null;
  /**
   * Created once per successful connect and shared by every execute call until disconnect or
   * close.
   */
  Statement statement = null;
  /**
   * Kept across reconnects; an empty user makes connect call the URL-only form of getConnection.
   */
  String user = null, password = null;
  /**
   * Once set it stays set, so every later connect applies the isolation level.
   */
  boolean isolationRequested;

  private static final String SCHEMAS_SQL = "SELECT TABLE_SCHEM,TABLE_CATALOG,IS_DEFAULT" +
      " FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS s" +
      " WHERE s.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')" +
      " AND s.TABLE_SCHEM LIKE ?" +
      " ORDER BY s.TABLE_SCHEM";

  private static final String TABLES_SQL = "SELECT TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,NORMALIZATION_TYPE" +
      " FROM INFORMATION_SCHEMA.SYSTEM_TABLES t" +
      " WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')" +
      " AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ?" +
      " ORDER BY t.TABLE_SCHEM,t.TABLE_NAME";

  /**
   * Three placeholders bound in schema, table, column order; KEY_SEQ comes back null for columns
   * outside the primary key because of the left join.
   */
  private static final String COLUMNS_SQL = "SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,c.TYPE_NAME,c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,t.NORMALIZATION_TYPE,k.KEY_SEQ" +
      " FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c" +
      " FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t" +
      " ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME" +
      " LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME" +
      " WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')" +
      " AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ? AND c.COLUMN_NAME LIKE ?" +
      " ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";

  public SqlSession(InteractiveSql output) {
    this.output = output;
  }

  @Override
  public void close() throws SQLException {
    if (statement != null) {
      statement.close();
      statement = null;
    }

    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  void setUser(String user) {
    this.user = user;
    if (user == null) {
      // A null user prints just the word User and leaves connect using the URL-only form.
      output.printMessage("User", true);
    } else {
      output.printMessage("User " + user, true);
    }
  }

  void setPassword(String password) {
    this.password = password;
    if (password == null) {
      output.printMessage("Password", true);
    } else {
      // The echo masks the value with one asterisk per character, so "abc" prints as "Password
      // ***".
      output.printMessage("Password " + TextUtils.repeatChar(password.length(), '*'), true);
    }
  }

  void requestIsolation() {
    isolationRequested = true;
  }

  /**
   * Replaces any existing connection. A driver prefix of "jdbc:x:" with argument "mem:db" connects
   * to "jdbc:x:mem:db", while an argument already starting with "jdbc:" is used unchanged.
   */
  void connect(String driver, String arg, int fetchSize) {
    if (connection != null) {
      disconnect();
    }

    // Prefix the connection string with the driver prefix unless it already starts with "jdbc:"
    if (!arg.startsWith("jdbc:")) {
      arg = driver + arg;
    }

    output.printMessage("Connecting " + arg + "...", true);
    try {
      if (TextUtils.isEmpty(user)) {
        connection = DriverManager.getConnection(arg);
      } else {
        connection = DriverManager.getConnection(arg, user, password);
      }
      if (isolationRequested) {
        connection.setTransactionIsolation(2112); // non-standard isolation level value
      }
      statement = connection.createStatement();
      // Caps the rows each execute result can return; under JDBC a fetchSize of 0 means no cap.
      statement.setMaxRows(fetchSize);
      output.printMessage("Connected", true);
      // The default query runs after every successful connect and its rows are printed.
      if (output.defaultQuery != null) {
        execute(output.defaultQuery, true);
      }
    } catch (SQLException e) {
      // If this fails before the statement is created, the connection is closed and cleared.
      output.printException(e, false);
      // A failure after the statement exists leaves both the connection and the statement open.
      if (statement == null && connection != null) {
        try {
          connection.close();
        } catch (SQLException ignored) {
        }
        connection = null;
      }
    }
  }

  /**
   * Does nothing when not connected; if a close throws, the error is printed and the fields not
   * yet cleared stay set.
   */
  void disconnect() {
    if (connection != null) {
      try {
        if (statement != null) {
          statement.close();
          statement = null;
        }

        connection.close();
        connection = null;

        output.printMessage("Disconnected", true);
      } catch (SQLException e) {
        output.printException(e, false);
      }
    }
  }

  void executeAutoCommit(String arg) {

    boolean on = "ON".equalsIgnoreCase(arg);
    boolean off = "OFF".equalsIgnoreCase(arg);

    // The argument is checked before the connection, so a bad value is reported even when
    // disconnected; a null argument matches neither option.
    if (!on && !off) {
      output.printError("Only ON|OFF options are supported by the AUTOCOMMIT command.", true);
      return;
    }
    if (connection == null) {
      output.printError("You are not connected to a database.", true);
      return;
    }

    try {
      connection.setAutoCommit(on);
      output.printMessage("AUTOCOMMIT " + (on ? "ON" : "OFF"), true);
    } catch (SQLException e) {
      output.printException(e, false);
    }
  }

  void commit() {
    if (connection == null) {
      output.printError("You are not connected to a database.", true);
    } else {
      try {
        connection.commit();
        output.printMessage("Commit completed", true);
      } catch (SQLException e) {
        output.printException(e, false);
      }
    }
  }

  void rollback() {
    if (connection == null) {
      output.printError("You are not connected to a database.", true);
    } else {
      try {
        connection.rollback();
        output.printMessage("Transaction rolled back", true);
      } catch (SQLException e) {
        output.printException(e, false);
      }
    }
  }

  @Metadata(label = "89:portal-sql-injection", author = "jdoe", description = "2021-03-30")
  boolean execute(final String sql, final boolean dumpResults) {
    if (connection == null) {
      output.printError("You are not connected to a database.", true);
      return false;
    }

    try {
      if (statement.execute(sql)) {
        ResultSet rs = statement.getResultSet();
        if (dumpResults) {
          output.printResults(rs);
        } else {
          // Walks every row so the whole result is fetched without printing it.
          while (rs.next()) {
          } // read, but don't display, the results
        }
      } else {
        int count = statement.getUpdateCount();
        if (count > -1) {
          output.printMessage("Update count = " + count, true);
        }
      }
      return true;
    } catch (SQLException e) {
      output.printException(e, false);
      return false;
    }
  }

  /**
   * A null pattern matches all schemas, because runQuery binds "%" in its place.
   */
  void listSchemas(String schemaPattern) {
    runQuery(SCHEMAS_SQL, new String[]{schemaPattern});
  }

  void listTables(String schemaPattern, String tablePattern) {
    runQuery(TABLES_SQL, new String[]{schemaPattern, tablePattern});
  }

  void listColumns(String schemaPattern, String tablePattern, String columnPattern) {
    runQuery(COLUMNS_SQL, new String[]{schemaPattern, tablePattern, columnPattern});
  }

  /**
   * Uses its own PreparedStatement, so the row cap set on the shared statement does not apply
   * here. Arguments bind to placeholders 1 to n in array order, with null becoming "%". The result
   * set and statement are closed in the finally block even when the query fails.
   */
  void runQuery(final String sql, final String[] args) {
    if (connection == null) {
      output.printError("You are not connected to a database.", true);
      return;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = connection.prepareStatement(sql);
      for (int i = 0; i < args.length; i++) {
        String arg = args[i];
        stmt.setString(i + 1, arg == null ? "%" : arg);
      }
      rs = stmt.executeQuery();
      ResultPrinter.writeGrid(output.out(), rs, true);

    } catch (SQLException e) {
      output.printException(e, false);

    } finally {
      TextUtils.closeQuietly(rs);
      TextUtils.closeQuietly(stmt);
    }
  }
}
