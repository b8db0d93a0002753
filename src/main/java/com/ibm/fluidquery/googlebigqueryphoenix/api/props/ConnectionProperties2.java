/*
 * Holds a connection's property values in a sorted map keyed by upper-cased names, typed by a
 * PropertyRegistry schema, and writes them back out as text. Values arrive through setValue,
 * setRawValue, setLenient or parseInto, which all pass through setValueInternal to normalize the
 * key, strip quotes, convert through the schema's PropertyType and refuse blocked changes. resolve
 * runs each property's hook in a prepare pass and then a validate pass, builds the primary,
 * secondary and display summaries, and marks the object resolved, which freezes required and
 * hidden values until reset. Secrets stay scrambled by a PasswordCipher and are hidden, encrypted
 * or unscrambled by SerializeMode when written, with delimiter characters escaped as a marker plus
 * three base-41 digits.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.PropertyTokenizer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.EncryptedValue;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ConnectionProperties2 {
	/**
	 * Result for one property name while parseInto fills an error map: applied means a value was
	 * accepted or attempted, value and message are set only when conversion failed, and key is
	 * null for a tokenizer failure.
	 */
	public static class PropertyError {
		public final String key;
		public final String value;
		public final String message;
		public final boolean applied;

		public PropertyError(PropertyTokenizer tokenizer, boolean applied) {
			this.key = tokenizer.getName();
			this.value = null;
			this.applied = applied;
			this.message = null;
		}

		public PropertyError(PropertyTokenizer tokenizer, PhoenixException ex) {
			this.key = tokenizer.getName();
			this.value = tokenizer.getValue();
			this.message = ex.getMessage();
			this.applied = true;
		}

		public PropertyError(PhoenixException ex) {
			this.key = null;
			this.value = null;
			this.message = ex.getMessage();
			this.applied = true;
		}

		@Override
		public String toString() {
			// Missing parts print as the word null, so an unknown key gives text such as FOO=null
			// null.
			return key + "=" + value + " " + message;
		}
	}

	/**
	 * Digits of the base-41 encoding used to escape a character as three digits.
	 */
	private static final char[] ENCODING_CHARS = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
		+ "abcdefghijklmno").toCharArray();

	/**
	 * Marks the start of an escaped character; appendEscaped also escapes this character itself,
	 * so a marker in encoded text is never literal.
	 */
	private static final char					ESCAPE_CHAR		= '·';
	private static final char					BASE_CHAR			= ENCODING_CHARS[0];
	private static final int					RADIX					= ENCODING_CHARS.length;
	/**
	 * Indexed by digit minus 'A', spanning 'A' through 'o' (47 slots), so decoding a digit is one
	 * lookup; the static block fills it as the inverse of ENCODING_CHARS, e.g. slot 'a' - 'A'
	 * holds 26.
	 */
	private static final int[]				DECODE_TABLE	= new int[(ENCODING_CHARS[RADIX - 1] - BASE_CHAR) + 1];

	static {
		for (int i = 0; i < ENCODING_CHARS.length; i++)
			DECODE_TABLE[ENCODING_CHARS[i] - BASE_CHAR] = i;
	}

	private final AbstractSqlDriver	context;
	private PropertiesBridge				propertyStore;
	/**
	 * Stored values are already converted: Boolean, Character, Double, Short enum ordinals,
	 * Integer, JsonValue, Long, Map, scrambled char[] secrets, String or URI. Being a TreeMap,
	 * every serialized form lists properties in key order.
	 */
	private final Map<String, Object>	values;
	private final PropertyRegistry		schema;
	/**
	 * Set by resolve; while true, isChangeBlocked freezes required and hidden properties and the
	 * summary getters may be called.
	 */
	private boolean											resolved;
	/**
	 * Built by buildSummaries; null before resolve and again after reset.
	 */
	private String											secondaryText, primaryText, displayText;
	private boolean											dirty, locked;
	private String											databaseName	= "";
	/**
	 * Descriptor found by the last successful findProperty call; findProperty(null) returns it.
	 */
	private PropertyDescriptor					lastProperty	= null;

	/**
	 * Scrambles secret values and carries the salt and pepper set through RANDOMGENERATOR and
	 * SECURERANDOMALGORITHM.
	 */
	private final PasswordCipher				cipher;

	public ConnectionProperties2(AbstractSqlDriver context, PropertyRegistry propertyRegistry) {
		this.context = context;
		this.propertyStore = new PropertiesBridge(this);
		this.values = new TreeMap<>();
		this.schema = propertyRegistry;
		this.cipher = new PasswordCipher(context);
		this.resolved = false;
		this.dirty = false;
		this.locked = false;
	}

	/**
	 * Shares the same values map, schema and cipher, so values set through the copy show up in the
	 * original. databaseName, the summary texts and lastProperty are not carried over and start at
	 * their defaults, and a new PropertiesBridge is bound to the copy.
	 */
	protected ConnectionProperties2(ConnectionProperties2 q) {
		this.context = q.context;
		this.propertyStore = new PropertiesBridge(this);
		this.values = q.values;
		this.schema = q.schema;
		this.cipher = q.cipher;
		this.resolved = q.resolved;
		this.dirty = q.dirty;
		this.locked = q.locked;
	}

	public AbstractSqlDriver getContext() {
		return this.context;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void setDirty(boolean value) {
		this.dirty = value;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setLocked(boolean value) {
		this.locked = value;
	}

	public Properties getProperties() {
		return this.propertyStore;
	}

	Map<String, Object> getValues() {
		return this.values;
	}

	public void setDatabaseName(String value) {
		this.databaseName = value;
	}

	/**
	 * An explicitly set name wins; otherwise the DatabaseName property is read, which
	 * setValueInternal also fills for the key DATABASE.
	 */
	public String getDatabaseName() {
		if (TextUtils.isEmpty(this.databaseName))
			return this.getString("DatabaseName");
		return this.databaseName;
	}

	public Object getObject(String key) {
		return this.values.get(key.toUpperCase());
	}

	/**
	 * A missing value makes both isTrue and isFalse return false; a non-Boolean value throws
	 * through getBoolean.
	 */
	public boolean isTrue(String key) {
		final Boolean flag = this.getBoolean(key);
		return (flag != null) && flag.booleanValue();
	}

	public boolean isFalse(String key) {
		final Boolean flag = this.getBoolean(key);
		return (flag != null) && !flag.booleanValue();
	}

	public boolean isNull(String key) {
		return this.values.get(key.toUpperCase()) == null;
	}

	/**
	 * Checks the schema only, not whether a value has been set.
	 */
	public boolean hasProperty(String key) {
		if ((key == null) || key.isEmpty())
			return false;
		return this.schema.getEntry(key) != null;
	}

	/**
	 * Matches the alias against each descriptor's description ignoring case and caches the hit in
	 * lastProperty. A null alias returns that cache instead, which is how parseInto reads back the
	 * descriptor found by its previous call; an empty alias or no match gives null and leaves the
	 * cache unchanged.
	 */
	private PropertyDescriptor findProperty(String alias) {
		if (alias == null)
			return this.lastProperty;
		if (alias.isEmpty())
			return null;
		for (PropertyDescriptor next: this.schema.getEntries())
			if (alias.equalsIgnoreCase(next.getDescription()))
				return this.lastProperty = next;
		return null;
	}

	public boolean isEmpty(String key) {
		final Object value = this.values.get(key.toUpperCase());
		if (value == null)
			return true;
		if (value instanceof String)
			return ((String) value).isEmpty();
		if (value instanceof char[])
			return ((char[]) value).length == 0;
		return false;
	}

	public boolean hasEnumOrdinal(String property, int ordinal) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return false;
		if (value instanceof Short) {
			return (((Short) value).intValue() == ordinal);
		}
		// Error 9556 carries the property, the stored value's type name and the expected type;
		// every typed getter below raises it the same way.
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "ENUM" });
	}

	public boolean hasEnumName(String property, String name) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return false;
		if (value instanceof Short) {
			// Looks up the name at the stored ordinal and compares ignoring case, e.g. ordinal 2
			// with names {A, B, C} matches "c".
			return this.schema.getEnumNames(property)[((Short) value).shortValue()].equalsIgnoreCase(name);
		}
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "ENUM" });
	}

	public Boolean getBoolean(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return null;
		if (value instanceof Boolean)
			return (Boolean) value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "BOOLEAN" });
	}

	public Character getCharacter(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return null;
		if (value instanceof Character)
			return (Character) value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "CHARACTER" });
	}

	public Double getDouble(String property) {
		final Object value = this.values.get(property.toUpperCase());
		// Unlike most getters, the numeric ones return zero for a missing value, so isNull is
		// needed to tell unset from zero.
		if (value == null)
			return 0.0;
		if (value instanceof Double)
			return (Double) value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "DOUBLE" });
	}

	public Integer getInteger(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return 0;
		if (value instanceof Integer)
			return (Integer) value;
		// Enum ordinals are also accepted and widened to int.
		if (value instanceof Short)
			return ((Short) value).intValue();
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "INTEGER or ENUM" });
	}

	public JsonNode getJson(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return null;
		if (value instanceof JsonValue)
			return ((JsonValue) value).value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "JSON" });
	}

	public Long getLong(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return 0L;
		if (value instanceof Long)
			return (Long) value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "LONG" });
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getMap(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return null;
		if (value instanceof Map<?, ?>)
			return (Map<String, String>) value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "MAP" });
	}

	/**
	 * Returns <code>null</code> if the property has not been set. An empty SERVERNAME falls back to HOSTNAME.
	 *
	 * @param property the name of the property
	 *
	 * @return the value of the string, or <code>null</code> if no property has been set.
	 */
	public String getString(String property) {
		// The upper-cased key is used for lookup, while the original spelling is passed on to
		// getEnumNames and the error.
		final String propertyKey = property.toUpperCase();
		final Object value = this.values.get(propertyKey);
		if ((value == null) || (value instanceof String)) {
			final String text = (String) value;
			// A null or empty SERVERNAME returns HOSTNAME when that is a String; otherwise the
			// null or empty text itself is returned.
			if (TextUtils.isEmpty(text) && "SERVERNAME".equals(propertyKey)) {
				final Object name2 = this.values.get("HOSTNAME");
				if (name2 instanceof String) {
					return (String) name2;
				}
			}
			return text;
		}
		if (value instanceof Short) {
			// Enum values are stored as Short ordinals and come back as the schema's name at that
			// index.
			return this.schema.getEnumNames(property)[((Short) value).shortValue()];
		}
		if (value instanceof JsonValue) {
			return ((JsonValue) value).value.toString();
		}
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "STRING or ENUM" });
	}

	public URI getUri(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return null;
		if (value instanceof URI)
			return (URI) value;
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "URI" });
	}

	public char[] getSecret(String property) {
		final Object value = this.values.get(property.toUpperCase());
		if (value == null)
			return null;
		// Returns the unscrambled characters; the stored form stays scrambled.
		if (value instanceof char[])
			return this.cipher.unscramble((char[]) value);
		throw this.context.createError(null, 9556, 0, new Object[] { property, typeName(value), "SECRET" });
	}

	/**
	 * Builds the type names used in 9556 errors; Short reports ENUM because enums are stored as
	 * ordinals, and any other class falls back to its toString, e.g. "class java.lang.Float".
	 */
	private static String typeName(Object value) {
		if (value instanceof Boolean) {
			return "BOOLEAN";
		}
		if (value instanceof Character) {
			return "CHARACTER";
		}
		if (value instanceof Double) {
			return "DOUBLE";
		}
		if (value instanceof Short) {
			return "ENUM";
		}
		if (value instanceof Integer) {
			return "INTEGER";
		}
		if (value instanceof JsonNode) {
			return "JSON";
		}
		if (value instanceof Long) {
			return "LONG";
		}
		if (value instanceof Map<?, ?>) {
			return "MAP";
		}
		if (value instanceof char[]) {
			return "SECRET";
		}
		if (value instanceof String) {
			return "STRING";
		}
		if (value instanceof URI) {
			return "URI";
		}
		return value.getClass().toString();
	}

	/**
	 * Sets the value of a property, converting it to the property's type.
	 */
	public void setValue(String key, Object value) {
		// Not lenient, so a property missing from the schema raises 9502; quote stripping applies
		// only to secret text here.
		this.setValueInternal(key, value, false, false);
	}

	/**
	 * Sets a value given as raw text: surrounding quotes are removed and single backslashes dropped.
	 *
	 * @param property name of the property
	 * @param value raw value
	 */
	public void setRawValue(String property, Object value) {
		this.setValueInternal(property, value, false, true);
	}

	public void removeValue(String key) {
		// The key is used as given, while stored keys are upper-case, so callers pass the
		// upper-case name.
		this.values.remove(key);
	}

	/**
	 * With errors null, the first tokenizer or conversion failure is thrown. Otherwise each
	 * outcome is recorded in errors keyed by upper-case name and by alias, a tokenizer failure is
	 * stored under the empty key and ends parsing, and bad values do not stop the loop. A null url
	 * parses as empty.
	 */
	void parseInto(String url, Map<String, PropertyError> errors) {
		if (url == null)
			url = "";
		final PropertyTokenizer tokenizer = new PropertyTokenizer(url, new PhoenixError(this.context.getUrl(), null), true);
		int tokenStart = tokenizer.getStart();
		final int tokenEnd = tokenizer.getEnd();
		while (tokenStart < tokenEnd) {
			String property;
			try {
				// parseNext returns the number of characters consumed from tokenStart, so adding
				// it moves to the next token.
				tokenStart += tokenizer.parseNext(tokenStart);
			}
			catch (PhoenixException ex) {
				if (errors == null)
					throw ex;
				errors.put("", new PropertyError(ex));
				break;
			}
			property = tokenizer.getName().toUpperCase();
			String alias = null;
			// The name is either a schema key, a description matched by findProperty, or unknown.
			if (this.hasProperty(property)) {
				alias = this.schema.getEntry(property).getDescription();
			}
			else if (this.findProperty(property) != null) {
				alias = property;
				// findProperty(null) returns the descriptor cached by the call just above, so
				// these two calls must stay in this order.
				property = this.findProperty(null).getName().toUpperCase();
			}
			else if (errors != null) {
				// The first sighting of an unknown name is recorded as not applied and the name
				// still goes on to be set below; if an earlier entry under this name was marked
				// applied, the token is skipped.
				final PropertyError error = errors.get(property);
				if (error == null) {
					errors.put(property, new PropertyError(tokenizer, false));
				}
				else if (error.applied) {
					property = null;
				}
			}
			if (property != null) {
				final String value = tokenizer.getValue();
				// An empty value records nothing and changes nothing, so KEY= neither sets nor
				// clears.
				if (value.length() == 0)
					continue;
				try {
					this.setValueInternal(property, value, false, false);
					if (errors != null) {
						// Success is recorded as applied under both the canonical name and the
						// alias.
						errors.put(property, new PropertyError(tokenizer, true));
						if (alias != null) {
							errors.put(alias, new PropertyError(tokenizer, true));
						}
					}
				}
				catch (PhoenixException ex) {
					if (errors == null)
						throw ex;
					// The canonical name gets the failing value and message; the alias gets a
					// plain applied entry.
					errors.put(property, new PropertyError(tokenizer, ex));
					if (alias != null) {
						errors.put(alias, new PropertyError(tokenizer, true));
					}
				}
			}
		}
	}

	/**
	 * Reverses appendEscaped: each marker and the three digits after it become one character, e.g.
	 * "a·SBAb" gives "a;b" since S is 18 and B is 1, and 18 + 1 * 41 = 59 is ';'. Text without a
	 * marker comes back unchanged; each marker must be followed by three digits.
	 */
	public static String decodeEscapes(CharSequence value) {
		int escAt = indexOfEscape(value, 0);
		if (escAt == -1)
			return value.toString();
		final StringBuilder sb = new StringBuilder(value.length());
		int offset = 0;
		// Each round resumes four characters after the marker, skipping the marker and its three
		// digits.
		for (; escAt > -1; offset = escAt + 4, escAt = indexOfEscape(value, offset)) {
			sb.append(value.subSequence(offset, escAt));
			sb.append(decodeTriplet(value, escAt + 1));
		}
		sb.append(value.subSequence(offset, value.length()));
		return sb.toString();
	}

	private static int indexOfEscape(CharSequence value, int offset) {
		for (int len = value.length(); offset < len; offset++)
			if (value.charAt(offset) == ESCAPE_CHAR)
				return offset;
		return -1;
	}

	void setLenient(String key, String value) {
		// Lenient, so a property missing from the schema is stored as a STRING instead of raising
		// 9502.
		this.setValueInternal(key, value, true, false);
	}

	@SuppressWarnings("unchecked")
	private void setValueInternal(String property, Object rawValue, boolean lenient, boolean rawInput) {
		// A null name is ignored without error.
		if (property == null)
			return;

		property = property.toUpperCase();
		// DATABASE is stored under DATABASENAME, where getDatabaseName looks for it.
		if (property.equals("DATABASE")) {
			property = "DATABASENAME";
		}
		else
			if (property.equals("RANDOMGENERATOR")) {
				// RANDOMGENERATOR and SECURERANDOMALGORITHM are never stored in values: they set
				// the cipher's salt and pepper after the same freeze check against the current
				// setting.
				if (this.isChangeBlocked(property, this.cipher.getSalt(), rawValue)) {
					throw this.context.createError(null, 9557, 0, new String[] { property });
				}
				// An enum ordinal is first turned into its generator name through
				// RANDOM_GENERATORS.
				if (rawValue instanceof Short) {
					rawValue = GoogleBigQueryProperties.RANDOM_GENERATORS[((Short) rawValue).shortValue()];
				}
				this.cipher.setSalt((String) rawValue);
				return;
			}
			else
				if (property.equals("SECURERANDOMALGORITHM")) {
					if (this.isChangeBlocked(property, this.cipher.getPepper(), rawValue)) {
						throw this.context.createError(null, 9557, 0, new String[] { property });
					}
					this.cipher.setPepper((String) rawValue);
					return;
				}
		PropertyType type = this.schema.getType(property);
		if (type == null) {
			if (!lenient)
				throw this.context.createError(null, 9502, 0, new String[] { property });
			type = PropertyType.STRING;
		}
		// A null secret is stored as an explicit null, subject to the freeze check; a null for a
		// leading-underscore name clears it; any other null is ignored and the old value stays.
		if (rawValue == null) {
			if (type == PropertyType.SECRET) {
				// Clear the property explicitly.
				if (this.isChangeBlocked(property, this.values.get(property), rawValue))
					throw this.context.createError(null, 9557, 0, new String[] { property });
				this.values.put(property, null);
			}
			else
				if (property.charAt(0) == '_') { // Properties with a leading underscore may be cleared.
					this.values.put(property, null);
				}
			return;
		}
		// Applies to raw input and to secrets given as text: 'it''s' becomes it's and "say ""hi"""
		// becomes say "hi". Values shorter than two characters or with unmatched quotes are left
		// as they are.
		if ((rawValue instanceof CharSequence) && (rawInput || (type == PropertyType.SECRET))) {
			String value = rawValue.toString();
			final char c0 = value.length() < 2 ? 0 : value.charAt(0);
			final char ep = value.length() < 2 ? 0 : value.charAt(value.length() - 1);
			if ((c0 == '\'') && (ep == '\'')) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			else
				if ((c0 == '"') && (ep == '"')) {
					value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
				}
			// A single backslash is dropped and a pair is kept as a pair: a\b becomes ab, a\\b
			// stays a\\b, and a trailing lone backslash disappears.
			if (rawInput && (value.indexOf('\\') > -1)) {
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < value.length(); i++) {
					final char ci = value.charAt(i);
					if (ci == '\\') {
						if (((i + 1) < value.length()) && (value.charAt(i + 1) == '\\')) {
							sb.append('\\').append('\\');
							i++;
						}
					}
					else {
						sb.append(ci);
					}
				}
				value = sb.toString();
			}
			rawValue = value;
		}
		// The freeze check runs on the converted value, so setting an identical value after
		// resolve is allowed.
		final Object value = type.convert(this.schema, property, rawValue, this.cipher);
		if (this.isChangeBlocked(property, this.values.get(property), value))
			throw this.context.createError(null, 9557, 0, new String[] { property });
		this.values.put(property, value);
	}

	/**
	 * Nothing is blocked before resolve; afterwards a change is blocked only when old and new
	 * differ by equals and the descriptor is required or hidden.
	 */
	private boolean isChangeBlocked(String property, Object oldValue, Object newValue) {
		if (this.resolved) {
			if ((oldValue == null) && (newValue == null))
				return false;
			if ((oldValue == null) || (newValue == null) || !oldValue.equals(newValue)) {
				// Primary and secondary properties cannot change once resolved.
				final PropertyDescriptor entry = this.schema.getEntry(property);
				if (entry.isRequired() || entry.isHidden()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs once; later calls return until reset. Hooks receive this object, so they iterate over a
	 * copy of the keys, and every prepare finishes before any validate so validation sees what
	 * other hooks prepared. resolved is set last, which leaves frozen properties changeable during
	 * the hooks.
	 */
	public void resolve() {
		if (this.resolved)
			return;
		final HashSet<String> keys = new HashSet<>(this.values.keySet());
		for (String key: keys) {
			final PropertyHook helper = this.schema.getHelp(key);
			if (helper != null)
				helper.prepare(this.context, this.schema.getEntry(key), this);
		}
		for (String key: new HashSet<>(this.values.keySet())) {
			final PropertyHook helper = this.schema.getHelp(key);
			if (helper != null)
				helper.validate(this.context, this.schema.getEntry(key), this);
		}
		this.buildSummaries();
		this.resolved = true;
	}

	/**
	 * Primary holds required properties (except USER when batch mode is on), secondary holds
	 * hidden ones, and display holds read-only ones or falls back to primary when there are none.
	 * Required HOST=db and PORT=1 give "HOST=db;PORT=1"; a secret appears as NAME= with no value
	 * because HIDE omits it.
	 */
	private void buildSummaries() {
		final StringBuilder p = new StringBuilder(), s = new StringBuilder(), d = new StringBuilder();
		for (String name: this.values.keySet()) {
			final PropertyDescriptor next = this.schema.getEntry(name);
			final Object value = this.values.get(name);
			if ((next == null) || (value == null))
				continue;
			if (next.isRequired() && (!this.context.isBatchEnabled() || !name.equals("USER"))) {
				if (p.length() > 0) {
					p.append(';');
				}
				p.append(name).append('=');
				appendValue(p, next, this.values.get(name), this.cipher, SerializeMode.HIDE);
			}
			if (next.isHidden()) {
				if (s.length() > 0) {
					s.append(';');
				}
				s.append(name).append('=');
				appendValue(s, next, this.values.get(name), this.cipher, SerializeMode.HIDE);
			}
			if (next.isReadOnly()) {
				if (d.length() > 0) {
					d.append(';');
				}
				d.append(name).append('=');
				appendValue(d, next, this.values.get(name), this.cipher, SerializeMode.HIDE);
			}
		}
		this.secondaryText = s.toString();
		this.primaryText = p.toString();
		if (d.length() == 0)
			this.displayText = this.primaryText;
		else
			this.displayText = d.toString();
	}

	/**
	 * Each stored key must have a schema entry. Secrets are written as NAME=value pairs, each
	 * wrapped in EncryptedValue and escaped; a null secret still appears as NAME=.
	 */
	public String getEncryptedSecrets() {
		final StringBuilder secret = new StringBuilder();
		for (String name: this.values.keySet()) {
			final PropertyDescriptor next = this.schema.getEntry(name);
			if (next.getType() != PropertyType.SECRET)
				continue;
			if (secret.length() > 0) {
				secret.append(';');
			}
			secret.append(name).append('=');
			appendValue(secret, next, this.values.get(name), this.cipher, SerializeMode.ENCRYPT);
		}
		return secret.toString();
	}

	/**
	 * Unscrambles each non-empty secret, joins them with ';' in key order without names, and
	 * returns TextUtils.digestHex of that text rather than the text itself.
	 */
	public String getSecretText() {
		final StringBuilder secret = new StringBuilder();
		for (String name: this.values.keySet()) {
			if (this.schema.getEntry(name).getType() != PropertyType.SECRET)
				continue;
			final char[] value = this.getSecret(name);
			if (TextUtils.isEmpty(value))
				continue;
			if (secret.length() > 0) {
				secret.append(';');
			}
			secret.append(value);
		}
		return TextUtils.digestHex(secret);
	}

	public static String formatDefault(PropertyDescriptor next) {
		final StringBuilder sb = new StringBuilder();
		// A null cipher is enough here because HIDE returns before using the cipher on a secret.
		appendValue(sb, next, next.getValue(), null, SerializeMode.HIDE);
		return sb.toString();
	}

	public String resolveKeys(String[] parts, XmlConnectionMetadata xmlMetadata) {
		final StringBuilder sb = new StringBuilder();
		// Each part is resolved in turn and appended with no separator.
		for (String key: parts)
			this.appendResolved(sb, key, xmlMetadata);
		return sb.toString();
	}

	public String resolveKey(String key, XmlConnectionMetadata xmlMetadata) {
		final StringBuilder sb = new StringBuilder();
		this.appendResolved(sb, key, xmlMetadata);
		return sb.toString();
	}

	/**
	 * Appends the value of the first of the '|'-separated keys that has one, falling back to the metadata options. A
	 * value in single quotes is appended literally.
	 *
	 * @param sb builder to append to
	 * @param value keys to resolve
	 * @param xmlMetadata fallback options, may be <code>null</code>
	 */
	private void appendResolved(StringBuilder sb, String value, XmlConnectionMetadata xmlMetadata) {
		if (TextUtils.isEmpty(value))
			return;
		// The whole value must sit in single quotes; since '.' does not match line breaks, a
		// quoted value spanning lines is not taken literally.
		if (value.matches("'.*'")) { // Single quote exempts value for processing.
			sb.append(value.substring(1, value.length() - 1));
			return;
		}
		// Alternatives such as "SERVERNAME|HOSTNAME" are tried in order, each from the stored
		// values and then from the metadata; the first non-null one is appended unescaped with
		// secrets unscrambled, and nothing is appended if none has a value.
		final String[] parts = value.split("\\|");
		for (String next: parts) {
			final PropertyDescriptor key = this.schema.getEntry(next);
			Object oValue = null;
			if (key != null)
				oValue = this.values.get(key.getName().toUpperCase());
			if ((xmlMetadata != null) && ((key == null) || (oValue == null))) {
				oValue = xmlMetadata.getOption(next);
			}
			if (oValue != null) {
				appendValue(sb, key, oValue, this.cipher, SerializeMode.DECRYPT);
				break;
			}
		}
	}

	/**
	 * HIDE omits secrets and escapes text, ENCRYPT writes scrambled secrets wrapped in
	 * EncryptedValue and escapes, DECRYPT unscrambles secrets and writes everything unescaped.
	 */
	enum SerializeMode {
		HIDE,
		ENCRYPT,
		DECRYPT;
	}

	private static boolean isXmlChar(char c) {
		// Characters allowed by XML 1.0.
		if (c == 0x9 || c == 0xA || c == 0xD)
			return true;
		// Surrogate halves (0xD800 to 0xDFFF) and 0xFFFE and 0xFFFF fall through to false, so each
		// is escaped on its own.
		if (c >= 0x20 && c <= 0xD7FF)
			return true;
		if (c >= 0xE000 && c <= 0xFFFD)
			return true;
		// Ignore surrogate pairs.
		return false;
	}

	/**
	 * Appends a property value. Secrets are left out in HIDE mode; values are escaped except in DECRYPT mode.
	 *
	 * @param builder
	 * @param property
	 * @param value
	 * @param cipher
	 * @param type
	 */
	@SuppressWarnings("unchecked")
	private static void appendValue(StringBuilder builder, PropertyDescriptor property, Object value, PasswordCipher cipher,
		SerializeMode type) {
		if (value == null)
			return;
		if (value instanceof Boolean) {
			builder.append(((Boolean) value).booleanValue() ? '1' : '0');
			return;
		}
		if (value instanceof Character) {
			// A character is written as its decimal code, e.g. 'A' becomes 65.
			builder.append(Integer.toString(((Character) value).charValue()));
			return;
		}
		// Maps are written as (key=value;key=value).
		if (value instanceof Map<?, ?>) {
			// Keys and values are escaped even in DECRYPT mode.
			boolean firstParameter = true;
			final Map<String, String> options = (Map<String, String>) value;
			builder.append('(');
			for (Map.Entry<String, String> next: options.entrySet()) {
				if (firstParameter) {
					firstParameter = false;
				}
				else {
					builder.append(';');
				}
				appendEscaped(builder, next.getKey());
				builder.append('=');
				appendEscaped(builder, next.getValue());
			}
			builder.append(')');
			return;
		}
		if (value instanceof char[]) {
			switch (type) {
				case DECRYPT:
					value = new EncryptedValue(cipher.unscramble((char[]) value));
					break;
				case ENCRYPT:
					value = new EncryptedValue((char[]) value);
					break;
				default:
					// Obscure password value
					return;
			}
		}
		if (value instanceof Short) {
			// For enum properties the descriptor's minimum value holds the names array, indexed by
			// the stored ordinal.
			value = ((String[]) property.getMinValue())[((Short) value).shortValue()];
		}
		final CharSequence text = (value instanceof CharSequence ? (CharSequence) value : value.toString());
		// DECRYPT writes raw text; the other modes escape it.
		if (type == SerializeMode.DECRYPT) {
			builder.append(text);
		}
		else
			appendEscaped(builder, text);
	}

	private static void appendEscaped(StringBuilder sb, CharSequence value) {
		// Escapes characters outside XML 1.0 and the delimiters of the serialized form.
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// Delimiters, quotes, parentheses and the marker itself are escaped so decodeEscapes
			// can restore the text exactly.
			if (!isXmlChar(c) || (c == ';') || (c == '=') || (c == '\'') || (c == '"') || (c == '(') || (c == ')') || (c == ESCAPE_CHAR))
				appendEscapedChar(sb, c);
			else
				sb.append(c);
		}
	}

	/**
	 * Appends the escape character followed by the char as three base-41 digits, least significant first.
	 *
	 * @param sb
	 * @param c char to append to the string during encoding.
	 */
	private static void appendEscapedChar(StringBuilder sb, char c) {
		// Three digits always suffice, since 41 * 41 * 41 = 68921 exceeds 65535; ';' (59) gives 59
		// % 41 = 18 'S', then 1 'B', then 0 'A', so it is written as ·SBA.
		sb.append(ESCAPE_CHAR);
		int c0 = c;
		sb.append(ENCODING_CHARS[c0 % RADIX]);
		// Subtracting the remainder before dividing equals integer division by RADIX.
		c0 = (c0 - (c0 % RADIX)) / RADIX;
		sb.append(ENCODING_CHARS[c0 % RADIX]);
		c0 = (c0 - (c0 % RADIX)) / RADIX;
		sb.append(ENCODING_CHARS[c0 % RADIX]);
	}

	/**
	 * Decodes the three digits starting at the offset back into a character.
	 *
	 * @param value
	 * @param offset index of the first digit
	 *
	 * @return the decoded character
	 */
	private static char decodeTriplet(CharSequence value, int offset) {
		// The first digit counts units, the second is multiplied by 41 and the third by 1681.
		return (char) ((DECODE_TABLE[value.charAt(offset++) - BASE_CHAR])
			+ (DECODE_TABLE[value.charAt(offset++) - BASE_CHAR] * RADIX)
			+ (DECODE_TABLE[value.charAt(offset) - BASE_CHAR] * RADIX * RADIX));
	}

	public PropertyRegistry getSchema() {
		return this.schema;
	}

	public String getPrimaryText() {
		// Each summary getter raises 9558 before resolve or after reset.
		if (!this.resolved)
			throw this.context.createError(null, 9558, 0, null);
		return this.primaryText;
	}

	public String getSecondaryText() {
		if (!this.resolved)
			throw this.context.createError(null, 9558, 0, null);
		return this.secondaryText;
	}

	public String getDisplayText() {
		if (!this.resolved)
			throw this.context.createError(null, 9558, 0, null);
		return this.displayText;
	}

	public void reset() {
		// Values are kept; only the frozen state and summaries are dropped, and the object is
		// marked dirty.
		this.resolved = false;
		this.primaryText = null;
		this.secondaryText = null;
		this.displayText = null;
		this.dirty = true;
	}

	@Override
	public String toString() {
		// Each stored key must have a schema entry; secrets are replaced by a fixed SECRET marker
		// and other values are written in HIDE form.
		final StringBuilder sb = new StringBuilder();
		sb.append('{');
		for (Map.Entry<String, Object> next: this.values.entrySet()) {
			final PropertyDescriptor key = this.schema.getEntry(next.getKey());
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(next.getKey()).append('=');
			if (key.getType() == PropertyType.SECRET)
				sb.append((char) 0xAB).append("SECRET").append((char) 0xBB);
			else
				appendValue(sb, key, next.getValue(), this.cipher, SerializeMode.HIDE);
		}
		sb.append('}');
		return sb.toString();
	}
}
