/*
 * Stand-in for the outside interface com.ddtek.jdbc.extensions.ExtEmbeddedConnection, which can't
 * be had: a connection that an embedding application unlocks with its licence string. It is
 * implemented by the jdbc part's BaseConnection, pooled connections and spy wrappers.
 */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {

    /** Unlocks the connection with the given licence string; true if it was accepted. */
    boolean unlock(String licenseString) throws SQLException;
}
