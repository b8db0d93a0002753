package com.ibm.es.nuvo.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Parses "-name value" style arguments into a name-to-value table, and keeps the leftover bare
 * arguments.
 */
public class CommandLineArguments
{
    private Hashtable<String, String> hashTable = null;
    private HashSet<String> argumentsNotprocessed = null;
    
	public CommandLineArguments(String[] args)
	{
		// A null args array fails here with a NullPointerException, before processArgs can check
		// for null.
		hashTable = new Hashtable<String, String>(args.length);
		argumentsNotprocessed = new HashSet<String>();
		
		processArgs(args);
	}
	
	private void processArgs(String[] args) {
		
		if (null == args)
		{
			return;
		}

		/* Rules:
		 *  1) a parameter name starts with "-" or "--"
		 *  2) the argument following a name is its value, unless it starts with "-"
		 *     and is not a number (negative numbers are accepted as values)
		 *  3) arguments not starting with "-" and not consumed as values are kept
		 *     as non-processed arguments
		 */
		
		boolean lastArgIsNegativeValue = false;
		
		// A value is consumed by incrementing i, so it is never treated as a name itself.
		for (int i = 0; i < args.length; i++)
		{
            String curArg = args[i];
            String potentialValue;
            if (i < args.length - 1) {
            	potentialValue = args[i + 1];
            } else {
                // The empty string stands in for a missing value, and it is stored for a trailing
                // flag.
                potentialValue = "";
            }

			if (curArg.startsWith("-"))
			{
				String value = potentialValue;

				// Rule 2) allow negative numbers as the potential value
				if (!potentialValue.startsWith("-"))
				{
					// skip value in loop
					++i;
				}
				else 
				{ 
					// "-5" is parsed as a number and so consumed as a value; "-x" is not a number,
					// so the name gets an empty value.
					try { Long.parseLong(potentialValue); ++i; 
						if (i == args.length - 1) lastArgIsNegativeValue = true; } 
					catch (NumberFormatException e) { value = ""; }
				}
				
				// Duplicate names keep the last value, because put overwrites.
				if (curArg.startsWith("--"))
					hashTable.put(curArg.substring(2), value);
				else
					hashTable.put(curArg.substring(1), value);			
			} // if starts with "-"
			else {				
				// copy non-processed arg to array
				argumentsNotprocessed.add(curArg);
			}
		}
		
		// If the last argument is a parameter name (and not a negative value),
		// put it in the hashtable with an empty value.
		if (args.length > 0 && !lastArgIsNegativeValue) {
			
			// Re-puts a final flag with an empty value. Without the negative-value check this
			// would overwrite a consumed "-5" value with an empty entry keyed "5".
			String lastarg = args[args.length - 1];

	        if (lastarg.startsWith("--"))
	        {
	            String tmp = lastarg.substring(2);
	            hashTable.put(tmp, "");
	        }
	        else if (lastarg.startsWith("-"))
	        {
	            String tmp = lastarg.substring(1);
	            hashTable.put(tmp, "");
	        }			
		}
	}

	/**
	 * Returns the live set, so callers' changes affect this object; bare arguments that repeat are
	 * stored once.
	 */
	public HashSet<String> getArgumentsNotprocessed()
	{
		return argumentsNotprocessed;
	}
	
	/**
	 * Checks for a required parameter from a given list, returns name of first missing parameter
	 * @param requiredParams Params to check
	 * @return First missing parameter, null if all exist and not missing
	 */
	public String getMissingRequiredParam(String[] requiredParams)
	{
		for(String required : requiredParams)
		{
			if(!doesParamExist(required))
				return required;
		}
		return null;
	}

	/**
	 * @param parameter The parameter for which the value is requested
	 * @return The value of the parameter
	 */
	public String getParam(String parameter)
	{
		if (null == parameter)
		{
			return null;
		}
		
		return hashTable.get(parameter);
	}
	
	/**
	 * @param parameter The parameter for which the value is requested
	 * @return True if the parameter exists
	 */
	public boolean doesParamExist(String parameter)
	{
		if (null == parameter)
		{
			return false;
		}
		
		return hashTable.containsKey(parameter);
	}

	/**
	 * @return The number of parameters
	 */
	public int getParamsCount()
	{
		return hashTable.size();
	}
	
	/**
	 * @return The list of parameters
	 */
	public Enumeration getParamsList()
	{
		return hashTable.keys();
	}

	/**
	 * @return The hashtable of parameters and their values
	 */	
	public Hashtable<String, String> getParams()
	{
		return hashTable;
	}

}
