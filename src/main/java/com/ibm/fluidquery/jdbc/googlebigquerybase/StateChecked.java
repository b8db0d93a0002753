/*
 * Contract pairing a close that may throw IOException with an open-state check that throws
 * SQLException.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.sql.SQLException;

public interface StateChecked {

    static final String footprint = "$Revision$";

    void close() throws IOException;

    void ensureOpen() throws SQLException;
}
