package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.DriverLogging;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringParser;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Database metadata of a Phoenix connection.
 * 
 * 
 */
@SuppressWarnings("synthetic-access")
public class BlobAdapter extends ConnectionStringParser {
    private static String footprint = "$Revision$";
    static int VERSION_PARTS = 4;

    @SuppressWarnings("boxing")
    public BlobAdapter(ConnectionStringWriter cs) throws SQLException {
        super(cs);

        String version = cs.getSession().getServerVersion();
        if (version == null) {
            // A missing server version is treated as all zeros, so major and minor versions become
            // 0.
            version = "0.0.0.0";
        }
        this.productVersion = version;
        // Always returns VERSION_PARTS elements, so tmp[0] and tmp[1] exist.
        int[] tmp = parseVersion(version);
        this.databaseMajorVersion = new Integer(tmp[0]);
        this.databaseMinorVersion = new Integer(tmp[1]);
        this.productName = cs.getAdapterName();
        String driverClassName = cs.getClass().getName();

        // Reading the metadata information for the currently running Driver
        // from MetaDatabase.
        this.readOnly = MetaDatabase.findDriverInfo(driverClassName.substring(driverClassName.lastIndexOf('.') + 1,
                driverClassName.lastIndexOf("ImplConnection"))).getBoolean("*readonly", false);

        handleResult(cs);
    }

    private void handleResult(ConnectionStringWriter cs) {
        Result result = cs.getSession().getMetaDataResult();

        if (null != result) {
            if (result.hasError()) {
                // The metadata query failed
                throw PhoenixError.fromResult(result);
            }

            RowCursor rowset = result.getCursor();

            if (rowset.next()) {
                Object[] fields = rowset.getRow();

                // Only a single-field row is applied; any other row shape leaves the defaults set
                // above.
                if (null != fields && fields.length == 1) {
                    // Resultset returned with a single field
                    ((MetaDataInfo) fields[0]).copyTo(this);
                }
            }
        }
    }

    /**
     * Parses the database version number into an array of Integers; the first
     * element is the major version, the second element is the minor version,
     * etc.
     */
    @SuppressWarnings("boxing")
    public static int[] parseVersion(String version) {
        // Parts that are missing stay 0, e.g. "2.1" gives [2, 1, 0, 0].
        int[] parsedVersion = new int[VERSION_PARTS];
        try {
            String[] tmp = TextUtils.splitChars(version, '.');
            for (int i = 0; i < tmp.length; i++) {
                // A version with more than VERSION_PARTS parts or a part that is not a number ends
                // parsing; parts already read are kept, e.g. "3.x.1" gives [3, 0, 0, 0].
                parsedVersion[i] = Integer.parseInt(tmp[i]);
            }
        } catch (Exception e) {
            // Do not throw an exception. The version comes from the back-end.
            if (DriverLogging.LOGGER.isLoggable(Level.CONFIG)) {
                DriverLogging.LOGGER.logp(Level.CONFIG, DriverLogging.LOGGER.getName(),
                        "PhoenixMetaData.parseDatabaseVersionNumber", "Unable to parse: " + version, e);
            }
        }
        return parsedVersion;
    }
}
