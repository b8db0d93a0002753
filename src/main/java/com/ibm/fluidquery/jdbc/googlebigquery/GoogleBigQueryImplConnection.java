package com.ibm.fluidquery.jdbc.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixConnection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ColumnSpec;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.SqlTranslator;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryFactory;
import com.ibm.fluidquery.jdbc.googlebigquerybase.MetaDataCache;
import com.ibm.fluidquery.jdbc.googlebigquerybase.EscapeTranslator;
import com.ibm.fluidquery.jdbc.googlebigquerybase.NativeEscape;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Connection for the BigQuery adapter that maps native types, routes native escapes and works out
 * user and catalog values.
 */
public class GoogleBigQueryImplConnection extends PhoenixConnection {
    /**
     * Matches an optional #standardSQL or #legacySQL line, then SELECT or WITH followed by
     * whitespace. The check ignores case and matches() must cover the whole text, and ".*" also
     * spans newlines.
     */
    private static Pattern selectPattern =
            Pattern.compile("^((#standardSQL|#legacySQL)[ \\t\\r\\n]+)?(SELECT|WITH)\\s.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static Pattern dmlPattern =
            Pattern.compile("^((#standardSQL|#legacySQL)[ \\t\\r\\n]+)?(INSERT|UPDATE|DELETE|MERGE)\\s.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public String getCloudAdapter() {
        return "GoogleBigQuery";
    }

    /**
     * The native name of the adapter's type with the given id (an engine type's user type id). The
     * cast assumes every id passed in has an entry in typeInfo; a missing entry gives a
     * NullPointerException.
     */
    @Override
    public String getTypeName(int dataType) {
        return ((ColumnSpec)GoogleBigQueryFactory.typeInfo.getTypeById(dataType)).getColumnLabel();
    }

    @Override
    public EscapeTranslator createEscapeTranslator() throws SQLException {
        return new SqlTranslator(this) {
            @Override
            public String translateNativeEscape(NativeEscape ne) throws SQLException {
                // Queries and DML get the prefix "NATIVE". Any other text is sent as
                // "NATIVE DDL".
                String statement = ne.getValue(), value;

                if (selectPattern.matcher(statement).matches()) {
                    value = "NATIVE "+statement;
                }
                else if (dmlPattern.matcher(statement).matches()) {
                    value = "NATIVE "+statement;
                }
                else {
                    value = "NATIVE DDL "+statement;
                }
                return value;
            }
        };
    }

    @Override
    protected MetaDataCache createImplDatabaseMetaData() throws SQLException {
        return new GoogleBigQueryDatabaseMetaData(this);
    }

    /**
     * A user that is not empty is kept. An empty one is filled from ServiceAccountEmail when
     * authenticationMethod is ServiceAccount (any case), or from ClientID otherwise.
     */
    @Override
    public String transformUser(String user) {
        if (TextUtils.isEmpty(user)) {
            if ("ServiceAccount".equalsIgnoreCase(connectionProperties.get("authenticationMethod")))
                user = connectionProperties.get("ServiceAccountEmail");
            else
                user = connectionProperties.get("ClientID");
        }
        return user;
    }
    @Override
    public String getProjectId() {
        return connectionProperties.get("Project");
    }

    @Override
    public String getServiceAccount() {
        return connectionProperties.get("ServiceAccountEmail");
    }

    /**
     * Gives the Project as catalog only when EnableCatalogSupport is true, and null otherwise.
     */
    @Override
    protected String getCatalog() throws SQLException {
        return connectionProperties.getBoolean("EnableCatalogSupport") ? connectionProperties.get("Project") : null;
    }
}
