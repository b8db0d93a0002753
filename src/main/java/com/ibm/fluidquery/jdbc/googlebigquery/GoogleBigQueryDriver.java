/*
 * Registers the GoogleBigQuery adapter with the PhoenixDriver base when the class is loaded. The
 * registration pairs a driver instance with the adapter's factory, session template and default
 * configuration. The main method runs the driver from the command line with a default query that
 * lists user schema and table names. The two overrides give the base class fixed lists of jar file
 * names and portal resource file names, and each call builds a new array.
 */
package com.ibm.fluidquery.jdbc.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryConfigTemplate;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryFactory;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySessionTemplate;

public class GoogleBigQueryDriver extends PhoenixDriver {
    static {
           // Runs once, at class initialization, so registration happens before any instance
           // created from outside exists. This block creates its own driver instance for the call,
           // separate from any made later. The last two arguments are passed as null.
           register("GoogleBigQuery",
                    new GoogleBigQueryDriver(),
                    new GoogleBigQueryFactory(),
                    GoogleBigQuerySessionTemplate.INSTANCE,
                    GoogleBigQueryConfigTemplate.DEFAULT_INSTANCE,
                    null,
                    null);
    }

    /**
     * Command-line entry point; GoogleBigQueryPortal also calls it when it is started with
     * arguments.
     */
    public static void main(String[] args) {
        GoogleBigQueryDriver driver =  new GoogleBigQueryDriver();
        // Lists schema and table pairs from INFORMATION_SCHEMA.SYSTEM_TABLES, leaving out the
        // INFORMATION_SCHEMA and SYSTEM_LOBS schemas and the _CONFIGURATION table. ORDER BY 1,2
        // sorts by the two select columns, schema then table. GoogleBigQueryPortal keeps the same
        // text in its own constant, so a change here must be made there too.
        driver.defaultQuery = "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";
        // The query is set on the instance before run is called, and run receives the arguments
        // unchanged.
        driver.run(args);
    }

    @Override
    public String[] getJarNames() {
        // Returns a new array on every call, so a caller that changes it does not affect later
        // calls; the names are kept in alphabetical order.
        return new String[]{
                "aalto-xml-1.2.2.jar"
                ,              "api-common-1.10.1.jar"
                ,              "avro-1.10.1.jar"
                ,              "commons-codec-1.15.jar"
                ,              "commons-io-2.8.0.jar"
                ,              "commons-lang3-3.12.0.jar"
                ,              "commons-logging-1.2.jar"
                ,              "failureaccess-1.0.1.jar"
                ,              "gax-1.60.1.jar"
                ,              "gax-grpc-1.60.1.jar"
                ,              "google-auth-library-credentials-0.20.0.jar"
                ,              "google-auth-library-oauth2-http-0.20.0.jar"
                ,              "google-cloud-bigquerystorage-1.7.2.jar"
                ,              "google-http-client-1.38.0.jar"
                ,              "google-http-client-jackson2-1.38.0.jar"
                ,              "grpc-alts-1.34.1.jar"
                ,              "grpc-api-1.34.1.jar"
                ,              "grpc-auth-1.34.1.jar"
                ,              "grpc-context-1.34.1.jar"
                ,              "grpc-core-1.34.1.jar"
                ,              "grpc-google-cloud-bigquerystorage-v1-1.7.2.jar"
                ,              "grpc-netty-shaded-1.34.1.jar"
                ,              "grpc-protobuf-1.34.1.jar"
                ,              "grpc-protobuf-lite-1.34.1.jar"
                ,              "grpc-stub-1.34.1.jar"
                ,              "guava-30.1-jre.jar"
                ,              "httpclient-4.5.13.jar"
                ,              "httpclient-win-4.5.13.jar"
                ,              "httpcore-4.4.14.jar"
                ,              "httpmime-4.5.13.jar"
                ,              "jackson-annotations-2.12.2.jar"
                ,              "jackson-core-2.12.2.jar"
                ,              "jackson-databind-2.12.2.jar"
                ,              "jackson-dataformat-xml-2.12.2.jar"
                ,              "opencensus-api-0.28.2.jar"
                ,              "opencensus-contrib-http-util-0.28.2.jar"
                ,              "perfmark-api-0.23.0.jar"
                ,              "proto-google-cloud-bigquerystorage-v1-1.7.2.jar"
                ,              "protobuf-java-3.14.0.jar"
                ,              "slf4j-api-1.7.30.jar"
                ,              "slf4j-jdk14-1.7.30.jar"
                ,              "snakeyaml-1.28.jar"
                ,              "stax2-api-4.2.1.jar"
                ,              "tagsoup-1.2.1.jar"
                ,              "threetenbp-1.5.0.jar"
                };
    }

    @Override
    public String[] getPortalResources() {
        // Also a new array on each call, sorted by name; the portal page itself is listed as a
        // gzip-compressed HTML file alongside its images and icon.
        return new String[]{
                "2-create-table.svg",              "consolidated.svg",              "datastore_spritesheet.png",              "exclamation-triangle.svg",              "favicon.ico",              "icon_check-blue.png",
                "icon_check-empty.png",              "icon_check-light-gray.png",              "icon_dimensions.svg",              "icon_help-white.svg",              "icon_metrics.svg",
                "portal-web.html.gz",              "progress_logo.svg",              "question-circle.svg"
        };
    }
}
