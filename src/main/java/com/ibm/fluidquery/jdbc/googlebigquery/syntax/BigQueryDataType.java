/*
 * Maps each data type constant to the type name written in BigQuery standard SQL, read through
 * getSqlName; several differ, for example INTEGER becomes INT64.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

public enum BigQueryDataType {
    STRING("STRING"),
    INTEGER("INT64"),
    NUMERIC("NUMERIC"),
    FLOAT("FLOAT64"),
    BYTES("BYTES"),
    BOOLEAN("BOOL"),
    DATE("DATE"),
    TIME("TIME"),
    TIMESTAMP("TIMESTAMP"),
    DATETIME("DATETIME"),
    GEOGRAPHY("GEOGRAPHY"),
    BIGNUMERIC("BIGNUMERIC");

    String sqlName;

    private BigQueryDataType(String sqlName) {
        this.sqlName = sqlName;
    }

    public String getSqlName() {
        return sqlName;
    }
}
