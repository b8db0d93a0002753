package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * The names of these constants may be used by name elsewhere, so renaming them can change
 * behaviour.
 */
public enum DataSourceType {

    /** The Apache Cassandra database. */
    CassandraCQL,
    
    /** The Couchbase database */
    CouchbaseN1QL,
    
    /** The Google BigQuery STANDARD SQL dialect. */
    GoogleBigQueryStandard,

    /** The Google BigQuery LEGACY SQL dialect. */
    GoogleBigQueryLegacy,

    /** The Google BigQuery PREVIEW SQL dialect. */
    GoogleBigQueryPreview,
    
    /** The MongoDB database */
    MongoDB,
    
    /** Salesforce SOQL */
    SalesforceSOQL,

    /** The Snowflake database */
    Snowflake

}
