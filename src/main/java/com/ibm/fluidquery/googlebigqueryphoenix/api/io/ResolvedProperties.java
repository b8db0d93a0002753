package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolver for properties passed as strings.
 * <p>
 * Known names are resolved through the defaults map; the text of settings that
 * are not skipped is kept as the remainder.
 *
 *
 * @version $Revision$
 */
public abstract class ResolvedProperties
{

	static String footprint = "$Revision$";

	/**
	 * Adds a name that maps to itself.
	 */
	protected static void put(HashMap<String,String> defaults,
		String name)
	{
		// The name maps to itself, so the resolved key equals the name as written.
		defaults.put(name, name);
	}

	/**
	 * Adds a name that maps to the given property.
	 */
	protected static void put(HashMap<String,String> defaults,
		String name, String tracked)
	{
		defaults.put(name, tracked);
	}

	protected final HashMap<String,String> defaults;
	protected final PhoenixError errors;

	/**
	 * Constructs a parser for the properties string. Unknown or invalid names
	 * are rejected.
	 *
	 * @param defaults known names and the properties they map to
	 * @param str values to resolve, or <code>null</code>
	 * @param error the error factory
	 */
	protected ResolvedProperties(
		HashMap<String,String> defaults,
		String str,
		PhoenixError error
	)
		throws
			PhoenixException
	{
		this.errors = error;
		// A null string is treated as empty, which gives no settings and an empty remainder.
		if (str == null)
			str = "";
		this.defaults = defaults;
		this.source = str;

		// Resolved values are kept apart; the defaults are not modified.
		this.resolved = new HashMap<String,String>();
		PropertyTokenizer st = new PropertyTokenizer(source, error);

		int b = st.getStart();
		int e = st.getEnd();
		int l;

		while (b < e)
		{
			boolean invalid = false;
			// The token length covers the whole setting text, so the remainder below reproduces
			// the token verbatim.
			l = st.parseNext(b);

			// name through value
			String name = st.getName();

			// Tokens with an empty name (for example separators) skip lookup but are still copied
			// to the remainder.
			if (name.length() != 0)
			{
				String value = defaults.get(name);
				// Unknown names are rejected immediately, so one bad name fails the whole string.
				if (value == null)
				{
					throw error.missingName(name);

				}

				// Validate name.
				if (isInvalidValue(value))
				{
					throw error.missingName(name);
				}

				invalid = isSkipped(value);

				String resolvedValue = st.getValue();
				// An empty value is not stored, so getters return their fallback for "name=".
				if (resolvedValue.length() != 0)
				{
					putResolved(value, resolvedValue);
				}
			}

			// Build up remainder of initial string:
			if (!invalid)
			{
				String nonAuth = source.substring(b, b + l);
				remainder.append(nonAuth);
			}

			// The loop relies on each token length being positive. A zero-length token would never
			// advance.
			b += l;
		}
	}
	/**
	 * The properties string
	 */
	private final String source;

	/**
	 * Resolved settings
	 */
	private final HashMap<String,String> resolved;

	/**
	 * Initialised at declaration, so it already exists when the constructor appends to it.
	 */
	private final StringBuilder remainder = new StringBuilder();

	/**
	 * Returns the remainder
	 */
	public String getRemainder()
	{
		return remainder.toString();
	}

	/**
	 * Resolves a string-valued property
	 *
	 * @return the value, or {@code fallback} if property was not resolved
	 */
	protected String getString(String prop, String fallback)
	{
		String v = resolved.get(prop);
		return v == null ? fallback : v;
	}

	/**
	 * Resolves an integer-valued property
	 *
	 * @return the value, or {@code fallback} if property was not resolved
	 */
	protected int getInt(String prop, int fallback)
		throws
			PhoenixException
	{
		String v = resolved.get(prop);
		if (v == null)
		{
			return fallback;
		}
		else
		{
			try
			{
				// Non-numeric text, such as "12a", raises the invalid-name error for the property
				// rather than a NumberFormatException.
				return (Integer.parseInt(v));
			}
			catch (NumberFormatException e)
			{
				throw errors.invalidName(prop);
			}
		}
	}

	/**
	 * Resolves a boolean-valued property
	 *
	 * @return the value, or {@code fallback} if property was not resolved
	 */
	protected Boolean getBoolean(String prop, Boolean fallback)
	{
		String v = resolved.get(prop);
		if (v == null)
		{
			return fallback;
		}
		else
			return Boolean.parseBoolean(v);
	}

	/**
	 * A duplicate name keeps the last value. The remove before put has no further effect.
	 */
	void putResolved(String prop, String value)
	{
		if (resolved.get(prop) != null)
		{
			resolved.remove(prop);

		}
		resolved.put(prop, value);
	}

	boolean isInvalidValue(String value)
	{
		return false;
	}

	/**
	 * Overriding methods may ask to drop a property from the remainder.
	 *
	 * @param prop value to skip
	 */
	protected boolean isSkipped(String prop)
	{
		return false;
	}

	/**
	 * A post-processing method for consistency checks and default handling
	 * after all attributes have been resolved.
	 *
	 * @throws PhoenixException or subclass.
	 */
	protected abstract void postProcess()
		throws
			PhoenixException;

	/**
	 * Lists the resolved settings.
	 *
	 * @return an unsorted representation
	 */
	public final String toSettingsString()
	{
		StringBuilder result = new StringBuilder();

		for (Map.Entry<String, String> e : resolved.entrySet())
		{
			// Entries are separated by commas and values are quoted, for example a="1",b="x". The
			// order follows the HashMap, not the input.
			result
				.append(result.length() == 0 ? "" : ",")
				.append(e.getKey())
				.append('=')
				.append(e.getValue() == null ? "null" : '"' + e.getValue() + '"');
		}
		return result.toString();
	}
}
