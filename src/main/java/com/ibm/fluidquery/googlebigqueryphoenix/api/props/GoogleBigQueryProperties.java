package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.NoAuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriverPropertyInfos;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * Provides the base class for the property providers.
 * <p>
 * Each provider holds a property registry built from the common defaults, completed with the properties of a resource bundle.
 * </p>
 */
public abstract class GoogleBigQueryProperties implements PropertyProvider {
    /**
     * Shared common defaults; each provider works on its own copy so adding a bundle never changes
     * this registry.
     */
    private static final PropertyRegistry DEFAULTS = new PropertyRegistry();

    static {
        // The connection layer's own properties, with the defaults of the data sources (CloudDataSource).
        DEFAULTS.addInteger(FETCH_SIZE, null, 0, 100, 0, Integer.MAX_VALUE, null);
        DEFAULTS.addEnum(CREATE_MAP, null, 0, CREATE_MAP_NOT_EXIST, CREATE_MAP_MODES, null);
        DEFAULTS.addBoolean(REFRESH_SCHEMA, null, 64, Boolean.FALSE, null);
        DEFAULTS.addBoolean(ENABLE_SCHEMA_MIGRATION, null, 64, Boolean.FALSE, null);
        DEFAULTS.addBoolean(CONFIG_OPTIONS_MISMATCH_IS_ERROR, null, 64, Boolean.FALSE, null);
        DEFAULTS.addBoolean(ALLOW_PORT_CHANGE, null, 64, Boolean.FALSE, null);
        // Read by the value converters of every adapter (BaseConverter)
        DEFAULTS.addBoolean(ENFORCE_DECIMAL_DOUBLE_ROUNDING, null, 64, Boolean.FALSE, null);
    }

    private final PropertyRegistry properties;

    /**
     * Build an object, which stores the defaults location from a Java resource bundle
     * @param propertyBundle the property mapping
     */
    protected GoogleBigQueryProperties(String propertyBundle) {
        properties = copyDefaults();
        // The bundle entries are added after the defaults and complete them for this driver; a
        // missing bundle makes construction fail.
        properties.addBundle(ResourceBundle.getBundle(propertyBundle));
    }

    /**
     * Retrieve all the authentication method for this driver
     * @return default method
     */
    public AuthMethod[] getAuthMethods() {
        return new AuthMethod[] { new NoAuthMethod() };
    }

    /**
     * @return a new registry based on the common properties
     */
    public static PropertyRegistry copyDefaults() {
        return new PropertyRegistry(DEFAULTS);
    }

    /**
     * Relies upon the registry to fill up the driver infos, according to the properties set
     * @param infos target container
     */
    public void populateInfos(BaseDriverPropertyInfos infos) {
        properties.fillDriverInfos(infos);
    }

    /**
     * Relies upon the registry to build a canonical connection string, from the current sub set of values.
     * @param props the source property holder
     */
    @SuppressWarnings("deprecation")
    public String toConnectionString(BaseConnectionProperties props, boolean driverSpecific) {
        return properties.buildConnectionString(props, driverSpecific);
    }

    /**
     * Returns the local property registry for this driver
     * @return the properties
     */
    public PropertyRegistry getProperties() {
        return properties;
    }

    public ConnectionProperties2 resolveProperty(AbstractSqlDriver driver, String propertyName) {
        // Resolves a single property with no source map of values.
        return properties.createProperties(driver, propertyName, (Map) null);
    }

    public boolean hasProperty(String propertyName) {
        return properties.getEntry(propertyName) != null;
    }

    /**
     * Selects the authentication method matching the requested name. An empty, "null" or "auto" request uses the
     * registry's default; without a match, no authentication is used.
     */
    public AuthMethod selectAuthMethod(String requestedValue) {
        if (hasProperty("authenticationMethod")) { //$NON-NLS-1$
            // The comparisons use the request only after the empty check, so a null request never
            // reaches equalsIgnoreCase.
            if (TextUtils.isEmpty(requestedValue) || requestedValue.equalsIgnoreCase("null") //$NON-NLS-1$
                    || requestedValue.equalsIgnoreCase("auto")) { //$NON-NLS-1$
                // The registry default replaces the request, so the default must equal the name of
                // an offered method to match.
                requestedValue = ConnectionProperties2.formatDefault(getProperties().getEntry("authenticationMethod")); //$NON-NLS-1$
            }
            for (AuthMethod auth : getAuthMethods()) {
                if (auth.getName().equalsIgnoreCase(requestedValue))
                    return auth;
            }
        }
        // Used both when the registry lacks the property and when no offered method matches the
        // name.
        return new NoAuthMethod();
    }

    /**
     * This hook ensures that the access token is erased when a refresh token has been set during the prepare phase.
     */
    public static class ClearAccessToken implements PropertyHook {
        /** Singleton used */
        public static final ClearAccessToken INSTANCE = new ClearAccessToken();

        @Override
        public void prepare(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props) {
            // The access token key is upper-cased before removal, while the refresh token is read
            // by its mixed-case name.
            if (!TextUtils.isEmpty(props.getSecret("RefreshToken"))) //$NON-NLS-1$
                props.setValue("AccessToken".toUpperCase(), null); //$NON-NLS-1$
        }

        @Override
        public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 properties) {
            // Nothing to do there
        }
    }

    /**
     * This hook copies the secret text of the properties into the hidden user hash property, or removes that property when the text is empty.
     */
    public static class UserHashSetter implements PropertyHook {
        /** Singleton used */
        public static final UserHashSetter INSTANCE = new UserHashSetter();

        @Override
        public void prepare(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 props) {
            // An empty secret text removes any earlier hash, so a stale value never stays after
            // the secret is cleared.
            String userHash = props.getSecretText();
            if (!TextUtils.isEmpty(userHash)) {
                props.setValue("_userhash", userHash); //$NON-NLS-1$
            } else {
                props.removeValue("_userhash"); //$NON-NLS-1$
            }
        }

        @Override
        public void validate(AbstractSqlDriver driver, PropertyDescriptor descriptor, ConnectionProperties2 properties) {
            // Nothing to do there
        }
    }
}
