package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.NoAuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.GoogleBigQueryProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriverPropertyInfos;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.MetaDataCache;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The PhoenixConnection class represents a unique connection to the data management service. It
 * is the translation layer between the JDBC runtime and the Google BigQuery backend.
 * 
 */
public abstract class PhoenixConnection extends ConnectionStringWriter {
    private static String footprint = "$Revision$";

    public static final String CONNECTION_ID_PROPERTY = "__connectionid";
    public static final String APP_OPTIONS_PROPERTY = "appspecifiedoptions";

    String configOptionsString;
    protected final GoogleBigQueryProperties googleProperties;
    protected final ConnectionProperties connectionProps;
    private final String implName;

    /**
     * The implementation name comes from the runtime class name with the "ImplConnection" suffix,
     * and it selects both property sets from MetaDatabase.
     */
    public PhoenixConnection() {
        implName = DriverFactory.extractSimpleName(getClass().toString(), "ImplConnection");
        this.googleProperties = MetaDatabase.findOptions(implName);
        this.connectionProps = MetaDatabase.findSettingsDef(implName);
    }

    /**
     * This method collects the user-specified connect properties into the application options
     * string.
     *
     */
    @Override
    public void modifyUserSpecifiedConnectProperties(BaseConnectionProperties cprops,
            @SuppressWarnings("unused") BaseConnection bconn, @SuppressWarnings("unused") BaseExceptions be)
            throws SQLException {
        // ConfigOptions properties needs to be passed to phoenix as a string
        StringBuilder sb = new StringBuilder();

        Enumeration<?> enumeration = cprops.propertyNames();
        while (enumeration.hasMoreElements()) {
            String propertyName = (String) enumeration.nextElement();
            String propertyValue = cprops.getProperty(propertyName);

            // The name check ignores case; an empty configOptions value is appended as is.
            if ("configOptions".equalsIgnoreCase(propertyName)) {
                // If configOptions values start with "(" and end with ")" remove the parentheses.
                if (!propertyValue.isEmpty() && propertyValue.charAt(0) == '('
                        && propertyValue.charAt(propertyValue.length() - 1) == ')') {
                    sb.append(propertyValue.substring(1, propertyValue.length() - 1));
                } else {
                    sb.append(propertyValue);
                }
                sb.append(';');

                continue;
            }
            sb.append(propertyName).append('=').append(propertyValue).append(';');
        }
        configOptionsString = sb.toString();
    }

    @Override
    protected MetaDataCache createImplDatabaseMetaData() throws SQLException {
        return new BlobAdapter(this);
    }

    @Override
    protected void getImplPropertyInfo(BaseDriverPropertyInfos propertyInfo) {
        this.googleProperties.populateInfos(propertyInfo);
        this.connectionProps.applyDriverInfos(propertyInfo);
    }

    /**
     * Gets the name of the cloud database implementation.
     * 
     * @return The name of the cloud database implementation.
     */
    protected String getImplName() {
        return this.implName;
    }

    @Override
    public abstract String getCloudAdapter();

    /**
     * This method returns the name of the adapter to use to connect with the data management
     * service.
     * 
     * @return The cloud adapter name.
     */
    @Override
    public String getAdapterName() throws PhoenixException {
        return getCloudAdapter();
    }

    /**
     * Allows modification of the user id.
     * 
     * @param user
     *            the user name.
     * @return The modified user name.
     */
    public String transformUser(String user) {
        return user;
    }

    public String getCustomSchema() {
        return null;
    }

    @Override
    public final void open() throws SQLException {
        Properties props = new Properties();

        AuthMethod selectAuthMethod = googleProperties.selectAuthMethod(connectionProperties.get("authenticationMethod"));
        // A method the driver does not offer is an invalid value of the option
        if (selectAuthMethod instanceof NoAuthMethod && googleProperties.hasProperty("authenticationMethod")) {
            throw exceptions.createExceptionWithArgs(6193,
                    new String[] { connectionProperties.get("authenticationMethod"), "authenticationMethod" }, "08001");
        }

        // Verify that we have valid credentials
        boolean hasSecurityToken = !TextUtils.isEmpty(connectionProperties.get("SecurityToken"));
        // A security token removes the need for user and password checks; otherwise which field is
        // needed depends on the auth method.
        if (!hasSecurityToken && selectAuthMethod.isPreemptive()
                && TextUtils.isEmpty(connectionProperties.getUser())) {
            throw PhoenixError.missingPropertyError("user");
        }
        if (!hasSecurityToken && selectAuthMethod.usesPassword()
                && TextUtils.isEmpty(connectionProperties.getPassword())) {
            throw PhoenixError.missingPropertyError("password");
        }

        // Paged drivers configured as read-only always set ReadOnly to true.
        if (((Object) this) instanceof PagedCursor
                && MetaDatabase.findDriverInfo(getImplName()).getBoolean("*readonly", true)) {
            // The key is stored upper-case, the same as the other keys that open() writes back
            // into connectionProperties.
            connectionProperties.setProperty("ReadOnly".toUpperCase(), "true");
        }

        char[] userArray = connectionProperties.getUser();
        // A missing user becomes an empty string; the upper-cased name is used for both the
        // database lookup and "clouduser".
        String user = normalizeUser(userArray == null ? "" : new String(userArray)).toUpperCase();
        props.setProperty("database", resolveDatabasePath(getDatabaseName(), transformUser(user), connection.driverName,
                connectionProperties, exceptions));
        props.setProperty("clouduser", user);

        props.setProperty("cloudadapter", getCloudAdapter());
        // Built before ConfigOptions is spread into the properties below, so this string reflects
        // only the original settings.
        props.setProperty("cloudconnectionstring", googleProperties.toConnectionString(connectionProperties, false));

        // Let's handle ConfigOptions first by breaking it apart and setting it as
        // individual properties. This will allow the user to override the ConfigOptions.
        StringBuilder sb = null;
        String configOptions = connectionProperties.get("ConfigOptions");
        if (TextUtils.isBlank(configOptions)) {
            configOptions = null;
        } else {
            configOptions = configOptions.trim();
            // The trimmed value is non-blank here, so index 0 and ndx are valid.
            int ndx = configOptions.length() - 1;
            // Remove ( and ) indicators.
            if ((configOptions.charAt(0) == '(') && (configOptions.charAt(ndx) == ')')) {
                configOptions = configOptions.substring(1, ndx);
            }
            String[] keyvalues = configOptions.split(";");
            // Iterate key value pairs and set the config options as properties.
            for (String keyvalue : keyvalues) {
                // A pair whose value contains '=' splits into more than two parts and is silently
                // skipped, as is a bare key.
                String[] kvarray = keyvalue.split("=");
                if (kvarray.length == 2) {
                    // This runs before the loop below, so each ConfigOptions entry overwrites the
                    // same upper-cased key set directly.
                    connectionProperties.setProperty(kvarray[0].toUpperCase(), kvarray[1]);
                }
            }
        }
        // Iterate the connection properties for the known ones and write them out.
        for (Map.Entry<Object, Object> prop : connectionProperties.entrySet()) {
            String key = prop.getKey().toString();
            // Only properties known to connectionProps are written; others reach the server only
            // through the app options string.
            if (connectionProps.getRegistry().getEntry(key) != null) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                if (sb.length() > 0) {
                    sb.append(';');
                }
                ConnectionStringWriter.appendProperty(sb, key, prop.getValue());
            }
        }
        // Remove ConfigOptions so that it isn't written out as part of options.
        connectionProperties.remove("ConfigOptions".toUpperCase());

        // Empty when no known property was found, never null.
        props.setProperty("cloudconfigoptions", sb == null ? "" : sb.toString());

        props.setProperty("cloudschema", getImplName().toUpperCase());

        props.setProperty("cloudcreatemap", getCreateMap());

        String persistenceInfo = connectionProperties.get("persistenceInfo");
        if (persistenceInfo != null) {
            props.setProperty("cloudpersistenceinfo", persistenceInfo);
        }

        String persistenceID = connectionProperties.get("persistenceID");
        if (persistenceID != null) {
            props.setProperty("cloudpersistenceid", persistenceID);
        }

        String disableFeatures = connectionProperties.get("disableFeatures");
        if (disableFeatures != null) {
            props.setProperty("clouddisablefeatures", disableFeatures);
        }

        String appsServerTZ = connectionProperties.get("clientTimezone");
        if (appsServerTZ != null) {
            // Validate the timezone before it is sent to the server.
            validateTimezone(appsServerTZ);
            props.setProperty("cloudclienttimezone", appsServerTZ);
        }
        String appworkarounds = connectionProperties.get("appworkarounds");
        if (appworkarounds != null) {
            props.setProperty("cloudappworkarounds", appworkarounds);
        }

        // A new random id is made on each open, so reopening gives a different connection id.
        props.setProperty(CONNECTION_ID_PROPERTY, UUID.randomUUID().toString());

        // Subclasses may add or override properties here, before the app options and JIT logger
        // entries are set.
        addExtraProperties(props);

        // Built after ConfigOptions was merged and removed, unlike the "cloudconnectionstring"
        // value above.
        String connstring = googleProperties.toConnectionString(connectionProperties, true);
        // configOptionsString is null unless modifyUserSpecifiedConnectProperties ran earlier, and
        // Properties.setProperty throws on null.
        props.setProperty(APP_OPTIONS_PROPERTY, configOptionsString);

        // debug jit logging
        if (connectionProperties.get("JIT_LOGGER") != null) {
            props.setProperty("JIT_LOGGER", connectionProperties.get("JIT_LOGGER"));
        }

        openWithProperties(props, connstring);
    }

    /**
     * Rejects a clientTimezone that is neither GMT nor a zone id the JVM knows.
     */
    private void validateTimezone(String zone) throws SQLException {
        if (!"GMT".equals(zone) && "GMT".equals(TimeZone.getTimeZone(zone).getID())) {
            throw exceptions.createExceptionWithArgs(7005, new String[]{"clientTimezone"}, "08001");
        }
    }

    /**
     * Get the database name for the client
     * 
     * @return database name for client.
     */
    public String getDatabaseName() {
        return connectionProperties.get("DATABASENAME");
    }

    /**
     * Determines the create map: the connection's own value first, then the CreateMap property,
     * then the first available of the predefined options.
     */
    private String getCreateMap() {
        String createMap = ConnectionStringWriter.getCreateMap(connectionProperties);
        if (!TextUtils.isEmpty(createMap)) {
            return createMap;
        }
        Short createmap = (Short) googleProperties.getProperties().getEntry("CreateMap").getValue();
        if (createmap != null) {
            // The stored Short is used directly as an index into CREATE_MAP_VALUES.
            return PropertyProvider.CREATE_MAP_MODES[createmap.intValue()];
        }
        // Fallback order is entries 3, then 4, then 1; the first non-null one wins.
        for (int option : new int[] { 3, 4, 1 }) {
            if (PropertyProvider.CREATE_MAP_MODES[option] != null) {
                return PropertyProvider.CREATE_MAP_MODES[option];
            }
        }
        return "";
    }

    /**
     * This method adds additional properties to be set on the Properties.
     *
     * @param props
     *            the properties to be modified.
     */
    protected void addExtraProperties(@SuppressWarnings("unused") Properties props) throws SQLException {
        // No default implementation.
    }

    @Override
    public boolean requiresUserId() {
        return false;
    }
}
