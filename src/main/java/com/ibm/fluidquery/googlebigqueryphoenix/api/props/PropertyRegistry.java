package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriverPropertyInfos;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Ordered registry of {@link PropertyDescriptor} properties, with localization through resource bundles.
 */
public class PropertyRegistry implements Localizer {
    private static String                           footprint      = "$Revision$";
    /**
     * The map is ordered by first insertion. Registering the same normalized key again replaces
     * the descriptor but keeps its original position, which drives the order of infos and
     * connection strings.
     */
    private final LinkedHashMap<String, PropertyDescriptor> entries        ;
    private final List<ResourceBundle>              bundles        = new ArrayList<ResourceBundle>();
    private final static String[]                   booleanValues  = { "false", "true", "no", "yes", "0", "1", "on", "off", "" };
/**
 * Builds an empty registry and loads the default "CloudLocal" resource bundle for localization.
 */
    public PropertyRegistry() {
        super ();
        entries = new LinkedHashMap<String,PropertyDescriptor>();
        loadDefaultBundle ();
    }
/**
 * Copy constructor.
 * @param seed registry whose entries are copied.
 */
    PropertyRegistry(PropertyRegistry seed) {
        super ();
        // The map copy shares the descriptor objects with the seed. Bundles added to the seed are
        // not carried over, and only the default bundle is loaded.
        entries = new LinkedHashMap<String,PropertyDescriptor>(seed.entries);
        loadDefaultBundle();
    }
	
    private void loadDefaultBundle() {
    	// getBundle throws MissingResourceException when no bundle of this name exists, so
    	// construction fails in that case.
    	ResourceBundle rb = ResourceBundle.getBundle ("com.ibm.fluidquery.googlebigqueryphoenix.jdbc.CloudLocal");
    	if (rb != null) {
    		bundles.add (rb);
    	}
    }
    void addBundle (ResourceBundle bundle) {
    	if (bundle != null) {
    		// Added bundles go in front, so they are searched before earlier ones and before the
    		// default bundle in both localize passes.
    		bundles.add (0, bundle);
    	}
    }
    /**
     * @Deprecated - replaced with {@link #addBoolean(String, String, int, Boolean, PropertyHook)}
     */
    @Deprecated
    public void addBoolean(String key, boolean optional, boolean secret, boolean exposed, Boolean value, PropertyHook hook) {
        // The legacy key form "[!]name[|description]" is split into name, description and flags.
        // The description is null when the key has no '|'.
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.BOOLEAN, value, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addBoolean(String name, String description, int flags, Boolean value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.BOOLEAN, value, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addInteger(String, String, int, Integer, int, int, PropertyHook)}
     */
    @Deprecated
    public void addInteger(String key, boolean optional, boolean secret, boolean exposed, Integer value, PropertyHook hook) {
        // With no explicit range, integers are bounded from 0 to Integer.MAX_VALUE.
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.INTEGER, value, 0, Integer.MAX_VALUE, hook);
        entries.put (normalizedKey(key), item);
    }
    /**
     * @Deprecated - replaced with {@link #addInteger(String, String, int, Integer, int, int, PropertyHook)}
     */
    @Deprecated
    public void addInteger(String key, boolean optional, boolean secret, boolean exposed, Integer value, int minimum, int maximum, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.INTEGER, value, minimum, maximum, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addInteger(String name, String description, int flags, Integer value, int minimum, int maximum, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.INTEGER, value, minimum, maximum, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addLong(String, String, int, Long, long, long, PropertyHook)}
     */
    @Deprecated
    public void addLong(String key, boolean optional, boolean secret, boolean exposed, Long value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.LONG, value, 0, Long.MAX_VALUE, hook);
        entries.put (normalizedKey(key), item);
    }
    /**
     * @Deprecated - replaced with {@link #addLong(String, String, int, Long, long, long, PropertyHook)}
     */
    @Deprecated
    public void addLong(String key, boolean optional, boolean secret, boolean exposed, Long value, long minimum, long maximum, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.LONG, value, minimum, maximum, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addLong(String name, String description, int flags, Long value, long minimum, long maximum, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.LONG, value, minimum, maximum, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addCharacter(String, String, int, Character, PropertyHook)}
     */
    @Deprecated
    public void addCharacter(String key, boolean optional, boolean secret, boolean exposed, Character value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.CHARACTER, value, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addCharacter(String name, String description, int flags, Character value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.CHARACTER, value, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addString(String, String, int, Object, int, int, PropertyHook)}
     */
    @Deprecated
    public void addString(String key, boolean optional, boolean secret, boolean exposed, String value, PropertyHook hook) {
        // For strings, these bounds are lengths. Without explicit bounds they default to 0 through
        // Integer.MAX_VALUE.
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.STRING, value, 0, Integer.MAX_VALUE, hook);
        entries.put (normalizedKey(key), item);
    }
    /**
     * @Deprecated - replaced with {@link #addString(String, String, int, Object, int, int, PropertyHook)}
     */
    @Deprecated
    public void addString(String key, boolean optional, boolean secret, boolean exposed, String value, int minLength, int maxLength, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.STRING, value, minLength, maxLength, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addString(String name, String description, int flags, Object value, int minLength, int maxLength, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.STRING, value, minLength, maxLength, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @param defaultValue may be an enum instance, its string form, a Short or an Integer index
     *             
     * @Deprecated - replaced with {@link #addEnum(String, String, int, CharSequence, String[], PropertyHook)}
     */
    @Deprecated
    public void addEnum(String key, boolean optional, boolean secret, boolean exposed, Object defaultValue, Enum<?>[] values, PropertyHook hook) {
        String[]  names = new String[values.length];
        int       ix          = 0;
        Short     defaultItem = null;
        for (Enum<?> instance : values) {
            names[ix] = instance.toString();
            // An instance matches by identity, a CharSequence matches by exact, case-sensitive
            // equality with toString. If several names match, the last one wins because the loop
            // does not stop.
            if (defaultValue == instance || ((defaultValue instanceof CharSequence) && defaultValue.toString().equals(names[ix]))) {
                defaultItem = (short)ix; // found over instances or their string representations
            }
            ix += 1;
        }
        // An explicit Short or Integer index overrides any match found over instances or names
        // above. An Integer is narrowed with shortValue, so 65537 becomes 1.
        if (defaultValue instanceof Short) {
            defaultItem = (Short) defaultValue;
        }
        else if (defaultValue instanceof Integer) {
            defaultItem = ((Integer)defaultValue).shortValue();
        }
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.ENUM, defaultItem, names, values, hook); 
        entries.put (normalizedKey(key), item);
    }
    /**
     * @param defaultValue index into the "names" list, which may contain null entries for removed enums
     * @Deprecated - replaced with {@link #addEnum(String, String, int, CharSequence, String[], PropertyHook)}
     */
    @Deprecated
    public void addEnum(String key, boolean optional, boolean secret, boolean exposed, int defaultValue, String[] names, PropertyHook hook) {
        // The int index is narrowed to short with no bounds check.
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.ENUM, (short) defaultValue, names, null, hook);
        entries.put (normalizedKey(key), item);
    }
/**
 * @param defaultValue name of the default entry, matched ignoring case
 *
 * @Deprecated - replaced with {@link #addEnum(String, String, int, CharSequence, String[], PropertyHook)}
 */
    @Deprecated
    public void addEnum(String key, boolean optional, boolean secret, boolean exposed, CharSequence defaultValue, String[] names, PropertyHook hook) {
        Short defaultItem = null;
        if (defaultValue != null) {
            String value = defaultValue.toString();
            // Null slots mark removed entries and are skipped. The first case-insensitive match
            // stops the loop, and no match leaves the default null.
            for (int ix=0; ix < names.length && defaultItem == null; ix++) {
                if (names[ix] != null) {
                    if (names[ix].equalsIgnoreCase (value)) {
                        defaultItem = (short) ix;
                    }
                }
            }
        }
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.ENUM, defaultItem, names, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addEnum(String name, String description, int flags, CharSequence defaultValue, String[] names, PropertyHook hook){
        Short defaultItem = null;
        if (defaultValue != null) {
            String value = defaultValue.toString();
            for (int ix=0; ix < names.length && defaultItem == null; ix++) {
                if (names[ix] != null) {
                    // The default matches either a name, ignoring case, or the decimal index of a
                    // non-null slot. For names {"a", null, "c"}, the value "2" or "C" selects
                    // index 2, but "1" selects nothing. The first match ends the loop.
                    if (names[ix].equalsIgnoreCase (value) || Integer.toString(ix).equals(value)) {
                        defaultItem = (short) ix;
                    }
                }
            }
        }
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.ENUM, defaultItem, names, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * Adds a <b>secret</b> Property.
     * 
     * @param key
     * @param optional
     * @param hook
     * @Deprecated - replaced with {@link #addSecret(String, String, int, PropertyHook)}
     */
    @Deprecated
    public void addSecret(String key, boolean optional, PropertyHook hook) {
        // Secret properties are created with the secret and exposed bits cleared. Only the
        // optional bit and a leading '!' contribute flags.
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,false,false), this, PropertyType.SECRET, null, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    /**
     * Adds a <b>secret</b> Property.
     * 
     * @param key
     * @param optional
     * @param defaultValue
     * @param hook
     * @Deprecated - replaced with {@link #addSecret(String, String, int, PropertyHook)}
     */
    @Deprecated
    public void addSecret(String key, boolean optional, CharSequence defaultValue, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,false,false), this, PropertyType.SECRET, defaultValue, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    /**
     * Adds a <b>secret</b> Property.
     */
    public void addSecret(String name, String description, int flags, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.SECRET, null, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addUri(String, String, int, URI, PropertyHook)}
     */
    @Deprecated
    public void addUri(String key, boolean optional, boolean secret, boolean exposed, URI defaultValue, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.URI, defaultValue, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addUri(String name, String description, int flags, URI defaultValue, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.URI, defaultValue, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    public void addDouble(String key, boolean optional, boolean secret, boolean exposed, Double value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.DOUBLE, value, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addDouble(String name, String description, int flags, Double value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.DOUBLE, value, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addMap(String, String, int, Map, PropertyHook)}
     */
    @Deprecated
    public void addMap(String key, boolean optional, boolean secret, boolean exposed, Map<String,String> value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.MAP, value, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addMap(String name, String description, int flags, Map<String,String> value, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.MAP, value, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * @Deprecated - replaced with {@link #addJson(String, String, int, PropertyHook)}
     */
    @Deprecated
    public void addJson(String key, boolean optional, boolean secret, boolean exposed, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (propertyName(key), descriptionOf(key), computeFlags(key,optional,secret,exposed), this, PropertyType.JSON, null, null, null, hook);
        entries.put (normalizedKey(key), item);
    }
    public void addJson(String name, String description, int flags, PropertyHook hook) {
        PropertyDescriptor item = new PropertyDescriptor (name, description, flags, this, PropertyType.JSON, null, null, null, hook);
        entries.put (normalizedKey(name), item);
    }
    /**
     * The property name is isolated as text from the beginning to the first occurrence of '|', if any, otherwise the full string.
     */
    private String propertyName (String text) {
        // For "Host|Server name" this gives "Host". If the text starts with '!', the name keeps
        // it.
        int stop = text.indexOf ((int)'|');
        return  stop == -1 ? text : text.substring (0, stop);
    }
    /**
     * The property description is isolated as text after the first occurrence of '|', if any, otherwise null.
     */
    private String descriptionOf (String text) {
        // For "Host|Server name" this gives "Server name". For "Host|" it gives an empty string,
        // and without '|' it gives null.
        int stop = text.indexOf ((int)'|');
        return  stop == -1 ? null : text.substring (stop+1);
    }
    /**
     * Computes the property flags from the old three parameter (deprecated call), names with an initial '!' transform to flag 8.
     */
    private int computeFlags (String text, boolean bit0, boolean bit1, boolean bit2) {
        // Bits 1, 2 and 4 come from optional, secret and exposed, and bit 8 from a leading '!'.
        // For example, "!Foo" with optional and exposed set gives 8 + 1 + 4 = 13.
        final int mask1 = text.startsWith ("!") ? 8 : 0;
        final int mask2 = (bit0 ? 1 : 0) + (bit1 ? 2 : 0) + (bit2 ? 4 : 0);
        return mask1 +  mask2;
    }
    /**
     * An excluded key is prefixed with a '!' character; we remove it here for normalization.
     * The property name is isolated as text from the beginning to the first occurrence of '|', if any, otherwise the full string.
     * As a final result key is normalized to Upper Case to simplify search
     */
    private String normalizedKey(String text) {
        // The '!' prefix is removed only from the key, not from the stored name. For example,
        // "!Host|Server name" is keyed as "HOST". An empty text throws
        // StringIndexOutOfBoundsException at charAt(0).
        int  offset = text.charAt (0) == '!' ? 1 : 0;
        int  stop   = text.indexOf ((int)'|');
        String name = stop == -1 ? text.substring (offset) : text.substring (offset, stop);
        return name.toUpperCase();
    }
    /** Removes the entry with the given name, ignoring case.
     *  @param obsoleteProperty name of entry to remove.
     */
    public void removeProperty (String obsoleteProperty) {
    	// The name is only upper-cased. A '!' prefix or a '|' suffix is not stripped as it is on
    	// registration, so pass the bare name.
    	entries.remove (obsoleteProperty.toUpperCase());
    }
	/**
	 * Returns a new instance of the properties bag initialized with registered entries,
	 * and parsing the connection string passed on the URL of the connection request.
	 * 
	 * @param parserProblems collects the problems found while parsing, keyed by property name.
	 */
    public final ConnectionProperties2 createProperties (AbstractSqlDriver theDriver, String connectionUrl, Map<String,ConnectionProperties2.PropertyError> parserProblems) {
		final ConnectionProperties2 parent = new ConnectionProperties2 (theDriver, this);
		for (Map.Entry<String,PropertyDescriptor> elem:entries.entrySet()) {
		    Object value = elem.getValue().getValue();
		    // Defaults are copied into the new bag only when they are non-null. The exception is a
		    // key starting with '_', which is always set, even to null. Keys are stored
		    // upper-cased with any '!' stripped, so this test sees the normalized form.
		    if (value != null || elem.getKey().charAt(0) == '_') {
				parent.setValue (elem.getKey(), value);
			}
		}
		/*
		 * Parse connection URL and add connection values to cloned base entries
		 */
		parent.parseInto (connectionUrl, parserProblems);
		// resolve runs after the URL values have overlaid the defaults, so it sees the final
		// combined values.
		parent.resolve ();
		return parent;
    }
    /**
     * Merge properties from current parse of the connection string and default sources.
     *
     * @param theDriver
     * @param connectionUrl
     * @param frame chained frame on which do fall back.
     * @return the merged properties
     */
    public final ConnectionProperties2 mergeProperties (AbstractSqlDriver theDriver, String connectionUrl, ConnectionProperties2 frame) {
        final ConnectionProperties2 explicits = new ConnectionProperties2 (theDriver, this);
        // This parse only identifies which values the URL sets explicitly. Its problems go into a
        // throwaway map, so a malformed option just falls back to the frame.
        explicits.parseInto (connectionUrl, new LinkedHashMap<String,ConnectionProperties2.PropertyError>()); // parse problems are discarded here
        final ConnectionProperties2 merged = new ConnectionProperties2 (theDriver, this);
        for (Map.Entry<String,PropertyDescriptor> elem:entries.entrySet()) {
            final String key = elem.getKey ();
            // Keys starting with '_' are left out of the merge entirely. They get neither an
            // explicit value nor a fallback from the frame.
            if (key.charAt(0)!='_') {
                Object value = explicits.getObject(key);
                // A value parsed from this URL wins. Only when the parse yields null is the
                // frame's value used, so an explicit setting cannot be cleared back to null here.
                if (value == null) {
                    value = frame.getObject(key);
                }
                merged.setValue (key, value);
            }
        }
        merged.resolve ();
        return merged;
    }
    /**
     * Fills the infos with the registered infos, except for excluded properties. 
     * 
     * @param infos the collection to fill with property infos.
     */
    public void fillDriverInfos(BaseDriverPropertyInfos infos) {
        for (Map.Entry<String,PropertyDescriptor> elem:entries.entrySet()) {
            final PropertyDescriptor item = elem.getValue();
            // Excluded properties, those registered with a leading '!' (flag 8), are not reported
            // to callers at all.
            if (item.isInternal()) continue;
            String[] choices = null;
            switch (item.getType ()) {
                case BOOLEAN: {
                    choices = booleanValues;
                    break;
                }
                case ENUM: {
                    // Yes: names as in the "Values" array (choices) may be null in case of removed enums 
                    // but our interface to the outside world does not enjoy null objects so we must filter them here!
                    final ArrayList<String> list = new ArrayList<String>();
                    // Choices drop null names, so positions in the choices array can differ from
                    // the enum indexes stored as defaults.
                    for (String name:(String[])item.getMinValue()) {
                        if (name != null) {
                            list.add (name);
                        }
                    }
                    choices = list.toArray (new String[list.size()]);
                    break;
                }
                default: {
                    choices = null;
                    break;
                }
            }
            Object value = item.getValue();
            String text = "";
            switch (item.getType ()) {
                case BOOLEAN: {
                    // A null boolean default is reported as "false".
                    text = value == null ? "false" : ((Boolean)value).booleanValue() ? "true" : "false";
                    break;
                }
                case ENUM: {
                    // The stored default is a Short index into the names array. A null default
                    // shows the first name, index 0. The lookup uses the unfiltered array, so the
                    // index matches the one given at registration.
                    int tag = value == null ? 0 : ((short)value);
                    text = ((String[])item.getMinValue())[tag];
                    break;
                }
                case DOUBLE:
                case INTEGER:
                case LONG: {
                    // Numeric types with no default are reported as "0". Strings, characters and
                    // URIs with no default are reported as empty text.
                    text = value == null ? "0" : value.toString ();
                    break;
                }
                case CHARACTER:
                case STRING:
                case URI: {
                    text = value == null ? "" : value.toString ();
                    break;
                }
                case SECRET: {
                    // Secret defaults are never exposed in driver infos. The text stays empty
                    // whatever the default is.
                    text = "";
                    break;
                }
            }
            infos.addInfo (item.getName (), item.getDescription (), text, choices, item.isRequired());
        }
    }
    /**
     * Builds the connection string of the registered properties in registration order,
     * taking either only the secret properties or only the non secret ones.
     * 
     * @param connection connection properties providing the values.
     * @param passwords true to take only secret properties, false to take only the others.
     * @return the connection string
     */
    public String buildConnectionString(BaseConnectionProperties connection, boolean passwords) {
        final StringBuilder bldr = new StringBuilder ();
        for (Map.Entry<String,PropertyDescriptor> elem:this.entries.entrySet()) {
            // Secret-typed properties make up one string and all others the second. The same
            // registry thus yields two disjoint option lists.
            final boolean secret = elem.getValue().getType () == PropertyType.SECRET;
            if (passwords == secret) {
                String value;
                // Keys are the normalized upper-case names, so these labels must be upper case.
                // The credential getters return char arrays, and a null array is written as an
                // empty value.
                switch (elem.getKey()) {
                    case "USER": {
                        final char[] user = connection.getUser ();
                        value = user == null ? "" : String.valueOf (user);
                        break;
                    }
                    case "PASSWORD": {
                        final char[] pwd  = connection.getPassword ();
                        value = pwd  == null ? "" : String.valueOf (pwd);
                        break;
                    }
                    case "NEWPASSWORD": {
                        final char[] newp = connection.getNewPassword ();
                        value = newp == null ? "" : String.valueOf (newp);
                        break;
                    }
                    case "PROXYUSER": {
                        final char[] user = connection.getProxyUser ();
                        value = user == null ? "" : String.valueOf (user);
                        break;
                    }
                    case "PROXYPASSWORD": {
                        final char[] pwd  = connection.getProxyPassword  ();
                        value = pwd  == null ? "" : String.valueOf (pwd);
                        break;
                    }
                    default: {
                        value = connection.get (elem.getKey ());
                        break;
                    }
                }
                // Options are written in registration order, including those whose value is an
                // empty string.
                ConnectionStringWriter.appendProperty (bldr, elem.getKey(), value);
            }
        }
        return bldr.toString();
    }
    public PropertyDescriptor getEntry(String key) {
        return entries.get (key.toUpperCase());
    }
    public Collection<PropertyDescriptor> getEntries() {
        return entries.values();
    }
    public PropertyHook getHelp(String key) {
        PropertyDescriptor item = entries.get (key.toUpperCase());
        return item == null ? null : item.getHandler();
    }
    public boolean isRequired(String key) {
        PropertyDescriptor item = entries.get (key.toUpperCase());
        // An unknown key counts as not required. isHidden below treats unknown keys the same way.
        return item == null ? false : item.isRequired ();
    }
    public boolean isHidden(String key) {
        PropertyDescriptor item = entries.get (key.toUpperCase());
        return item == null ? false : item.isHidden ();
    }
    public PropertyType getType(String key) {
        PropertyDescriptor item = entries.get (key.toUpperCase());
        return item == null ? null : item.getType ();
    }
    public long[] getRange(String key) {
        PropertyDescriptor item = entries.get (key.toUpperCase());
        long minimun = 0;
        // The stored minimum is an Integer or a Long depending on the add method used. Any other
        // type, such as null, gives a minimum of 0.
        if (item.getMinValue() instanceof Integer) {
            minimun = ((Integer)item.getMinValue()).intValue();
        }
        if (item.getMinValue() instanceof Long) {
            minimun = ((Long)item.getMinValue()).longValue ();
        }
        // With no stored maximum, the limit is Long.MAX_VALUE for LONG and Integer.MAX_VALUE for
        // every other type.
        long maximun = item.getType ()==PropertyType.LONG ? Long.MAX_VALUE : Integer.MAX_VALUE; 
        if (item.getMaxValue() instanceof Integer) {
            maximun = ((Integer)item.getMaxValue()).intValue();
        }
        if (item.getMaxValue() instanceof Long) {
            maximun = ((Long)item.getMaxValue()).longValue ();
        }
        return new long[] { minimun, maximun };
    }
    public String[] getEnumNames(String key) {
        // The names array is returned as stored, so it may contain null slots and is shared with
        // the descriptor.
        return (String[]) entries.get (key.toUpperCase()).getMinValue();
    }
    public Enum<?>[] getEnumValues(String key) {
        // This is null for enums registered from plain name arrays. Only the Enum-array overload
        // stores values.
        return (Enum<?>[]) entries.get (key.toUpperCase()).getMaxValue();
    }
    /**
     * Retrieves the localized version of a key, based on locale and message key;
     * returns null if no translation is found.
     */
    @Override
    public String mapProperty (String key, String locale) {
    	if (locale != null) {
    		// The locale is appended directly to the key with no separator, for example "HOST" and
    		// "_de" give "HOST_de". The caller supplies any separator.
    		key += locale;
    	}
    	//
    	// search for translation in the registered bundles
    	//
    	for (ResourceBundle bundle: bundles) {
    		// An exact key match in the earliest bundle wins before any case-insensitive search.
    		if (bundle.containsKey (key)) {
    			//
    			// fully qualified translation done, return immediately
    			//
    	    	return bundle.getString (key);
    		}
    	}
    	//
    	// we try case insensitive match
    	//
    	key = key.toLowerCase ();
    	for (ResourceBundle bundle: bundles) {
    		// The fallback scans every key of each bundle, in bundle order, and returns the first
    		// one equal to the lower-cased key.
    		for (String candidate: bundle.keySet()) {
        		if (candidate.toLowerCase ().equals (key)) {
        			return bundle.getString (candidate);
        		}
    		}
    	}
    	// Null tells the caller that no bundle holds the key in any letter case.
    	return null;
    }
}
