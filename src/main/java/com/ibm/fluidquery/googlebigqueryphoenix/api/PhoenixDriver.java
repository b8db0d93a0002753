package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.GoogleBigQueryProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.BaseZephyrHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.RowPostProcessor;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.CloudDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.InteractiveSql;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;

/**
 * Base of the cloud adapter drivers: a driver class registers itself and its adapter in a static
 * block, and its main method runs the interactive SQL console through {@link #run(String[])}.
 */
public abstract class PhoenixDriver extends CloudDriver {

    /**
     * Query the console and the portal offer first; set by the driver's main method.
     */
    public String defaultQuery;

    /**
     * Registers the driver with the DriverManager and its adapter, options and configuration
     * template under the adapter type code.
     */
    protected static void register(String adapterTypeCode, PhoenixDriver driver,
            AbstractSqlDriver adapter, GoogleBigQueryProperties options,
            ConnectionProperties configDef,
            Class<? extends BaseZephyrHandler> primaryClass,
            Class<? extends RowPostProcessor> secondaryClass) {
        // The driver goes into the DriverManager first; then MetaDatabase maps the type code to
        // the adapter, options, template and handler classes.
        registerDriver(driver);
        MetaDatabase.register(adapterTypeCode, adapter, options, configDef, primaryClass,
                secondaryClass);
    }

    /**
     * Runs the interactive SQL console; args[0], if given, names a script read instead of
     * standard input.
     */
    public void run(String[] args) {
        new InteractiveSql(this).main(args);
    }

    /**
     * File names of the jars the driver depends on.
     */
    public String[] getJarNames() {
        // Empty by default; subclasses list their jars, and getThirdPartyComponents derives names
        // from them.
        return new String[0];
    }

    /**
     * Static files the portal serves from the driver's portal folder.
     */
    public abstract String[] getPortalResources();

    /**
     * Page the portal opens first: that of a JDBC driver's portal.
     */
    public String getPortalStartPage() {
        return "jdbc.html";
    }

    /**
     * Names of the third-party components shipped with the driver, taken from its jar names
     * without the version and extension, e.g. "avro-1.10.1.jar" gives "avro".
     */
    public String[] getThirdPartyComponents() {
        String[] jars = getJarNames();
        String[] names = new String[jars.length];
        for (int i = 0; i < jars.length; i++) {
            // Removes everything from the first hyphen followed by a digit, but only when the rest
            // contains no further hyphen and ends in ".jar". For example, "commons-io-2.8.jar"
            // gives "commons-io", while "x-1.0-SNAPSHOT.jar" stays whole.
            names[i] = jars[i].replaceFirst("-[0-9][^-]*\\.jar$", "");
        }
        return names;
    }

    /**
     * The logging of a connection that names no LogConfigFile, as a DataSource sets it up: the
     * spy attributes that the logging configuration file ddlogging.properties (in the working
     * folder, read once) gives the loggers of the connection's database or user; null while they
     * log nothing.
     */
    @Override
    protected String defaultLogConfigFile(BaseConnectionProperties p) {
        String user = p.get("User");
        // A user that TextUtils.isEmpty rejects is replaced by "none", so normalizeUser only ever
        // receives non-empty users.
        return ConnectionStringWriter.buildLogConfig("ddlogging.properties", ConnectionStringWriter.firstNonEmpty(
                p.get("DatabaseName"), TextUtils.isEmpty(user) ? "none" : ConnectionStringWriter.normalizeUser(user)));
    }

    /**
     * The class name, which DriverFactory.extractSimpleName turns into the driver name.
     */
    @Override
    public String toString() {
        // Changing this string changes the driver name that DriverFactory.extractSimpleName
        // derives.
        return getClass().getName();
    }

    /**
     * Describes the types of the driver's adapter as a JSON array of name, JDBC type code,
     * precision and scale.
     */
    public static ArrayNode describeTypes(PhoenixDriver driver) {
        ArrayNode types = TextUtils.JSON_MAPPER.createArrayNode();
        AbstractSqlDriver adapter = MetaDatabase.findAdapterForDriver(driver);
        // An unregistered driver gives an empty array, not an error.
        if (adapter == null) {
            return types;
        }
        TypeSystem<?> typeSystem = adapter.getTypeSystem();
        int count = typeSystem.getTypeCount();
        // Type ids are small integers; the bound keeps a sparse numbering from looping on.
        for (int id = 0, found = 0; found < count && id <= Short.MAX_VALUE; id++) {
            ColumnMetadata type = typeSystem.getTypeById(id);
            // Ids without a type are skipped and not counted. For example, with count 3 and types
            // at ids 0, 4 and 9, the loop stops after id 9.
            if (type == null) {
                continue;
            }
            found++;
            ObjectNode node = types.addObject();
            node.put("name", type.getColumnLabel());
            node.put("type", type.getTypeCode());
            node.put("precision", type.getPrecision());
            node.put("scale", type.getScale());
        }
        return types;
    }

    /**
     * Build id from the properties of the driver registered under the given name.
     */
    public static String getBuildVersion(String driverName) {
        return MetaDatabase.getBuildId(driverName);
    }

    /**
     * The URL in the driver's own form, which always carries the "jdbc:" scheme.
     */
    public static String toNativeUrl(String url) {
        // The comparison ignores case, so "JDBC:..." is kept as it is; null passes through
        // unchanged.
        if (url == null || url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            return url;
        }
        // For example, "bq:abc" becomes "jdbc:bq:abc".
        return "jdbc:" + url;
    }

    /**
     * Sleeps for the given milliseconds; an interrupt ends the pause early and is kept on the
     * thread.
     */
    public static void pause(int millis) {
        sleep(millis);
    }

    public static void sleep(long millis) {
        try {
            // A negative delay makes Thread.sleep throw IllegalArgumentException, which is not
            // caught here.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because catching the exception cleared it, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sleeps for the given milliseconds when positive; used to simulate latency.
     */
    public static void sleepQuietly(int millis) {
        // Zero and negative values return at once, so sleep is never given a negative delay.
        if (millis > 0) {
            sleep(millis);
        }
    }
}
