package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * A set of parameters, held in parallel arrays. Each parameter has an integer
 * key, a value and a flag. The values can optionally have enclosing double
 * quotes stripped when the set is created.
 */
public final class ParameterSet
{
	// $Revision$
	@SuppressWarnings("hiding")
	private static String footprint = "$Revision$";

	// parallel arrays of stuff
	private int[] keys;
	/**
	 * values and flags must be at least as long as keys: size() counts keys only, and the loops
	 * index the other arrays with that count.
	 */
	private Object[] values;
	private boolean[] flags;
	
	/**
	 * Set by clearValues and markComplete and never reset; while set, isAllNull reports true
	 * whatever the values hold.
	 */
	private boolean cleared;

	/**
	 * Constructor.
	 * 
	 * @param keys
	 *            An array of integer keys, one per parameter
	 * @param values
	 *            An array of parameter values, one per parameter number.
	 * @param flags
	 *            An array of flags, one per parameter
	 * @param valuesUnquoted
	 *            If true, enclosing double quotes are stripped from the
	 *            String values.
	 */
	public ParameterSet(int[] keys, Object[] values, boolean[] flags, boolean valuesUnquoted)
	{
		// The arrays are kept, not copied, so stripping quotes changes the caller's values array,
		// and later changes by the caller show here.
		this.keys = keys;
		this.values = values;
		this.flags = flags;
		if (valuesUnquoted)
			unquoteValues();
	}

	/**
	 * Strip the enclosing double quotes off of all the values.
	 */
	private void unquoteValues()
	{
		stripEnclosing('"', '"');
	}

  	/**
	 * Strip the given leading and trailing characters off of every String
	 * value that starts and ends with them.
	 * 
  	 * @param leftEncloser
  	 *            The expected first character
  	 * @param rightEncloser
  	 *            The expected last character
	 */
	public void stripEnclosing(char leftEncloser, char rightEncloser)
	{
		char openc = leftEncloser;
		char unqotec = rightEncloser;

		int len = values.length;
		for (int i = 0; i < len; ++i)
		{
			Object value = values[i];
			if (value instanceof String)
			{
				// At least two characters are needed so the first and last are distinct; a lone
				// quote stays as it is. Only one pair is removed, so "abc" in quotes becomes abc,
				// and ""x"" becomes "x". Non-String values are left untouched.
				if ((value != null) && (((String) value).length() > 1))
				{
					String str = (String) value;
					int lastPos = str.length();
					lastPos -= 1;
					if ((str.charAt(0) == openc) && (str.charAt(lastPos) == unqotec))
					{
						String newvstr = str.substring(1, lastPos);
						values[i] = newvstr;
					}
				}
			}
	    }
	}

	/**
	 * @return The number of parameters in the set
	 */
	public int size()
	{
		return ((keys == null) ? 0 : keys.length);
	}

	/** Return true if the set was cleared or none of its values is non-null. */
	public boolean isAllNull()
	{
		if (cleared) return true;

		int max = size();
		for (int i = 0; i < max; ++i)
		{
			if (values[i] != null) return false;
		}
		return true;
	}

	/**
	 * Get the value of a parameter given its integer key
	 * 
	 * @param key
	 *            The value's key
	 * @return The value associated with the key, or null if not found
	 */
	public Object getByKey(int key)
	{
		int max = size();
		for (int i = 0; i < max; ++i)
		{
			if (keys[i] == key)
				return values[i];
		}
		return null;
	}

	/**
	 * Change the value of a parameter given its integer key
	 * 
	 * @param key
	 *            The value's key
	 * @param value
	 *            The value to associate with the key
	 */
	public void putByKey(int key, Object value)
	{
		int i = getIndex(key);
		setValueAt(i, value);
	}

	/**
	 * Get the value of a parameter's flag, given its integer key.
	 * 
	 * @param key
	 *            The value's key
	 * @return The flag value associated with the key
	 */
	public boolean getFlagByKey(int key)
	{
		int i = getIndex(key);
		return flags[i];
	}

	public Object getValueAt(int index)
	{
		return values[index];
	}

	public void setValueAt(int index, Object value)
	{
		values[index] = value;
	}

	public boolean getFlagAt(int index)
	{
		return flags[index];
	}

	public int getKeyAt(int index)
	{
		return keys[index];
	}

	public void clearValueByKey(int key)
	{
		int i = getIndex(key);
		values[i] = null;
	}

	public void clearValues()
	{
		int max = size();
		for (int i = 0; i < max; ++i)
		{
			values[i] = null;
		}
		cleared = true;
	}
	
	/**
	 * With keepValues true the values stay readable through the getters while isAllNull already
	 * reports true.
	 */
	public void markComplete(boolean keepValues)
	{
		cleared = true;
		if (keepValues) return;
		clearValues();
	}

    /**
     * Look up a key and find its 0-based index
     * 
     * @param key
     *            The key to look up
     * @return The key's corresponding index, or 0 if not found
     */
    private int getIndex(int key)
    {
        // Linear scan; with duplicate keys the first match wins, as in getByKey.
        int max = size();
        for (int i = 0; i < max; ++i)
        {
            if (keys[i] == key)
                return i;
        }
        return 0;
    }

    /**
     * Set a parameter's flag value
     * 
     * @param key
     *            The parameter's key
     * @param flag
     *            The new flag value
     */
    public void setFlagByKey(int key, boolean flag)
    {
        int i = getIndex(key);
        flags[i] = flag;
    }

}
