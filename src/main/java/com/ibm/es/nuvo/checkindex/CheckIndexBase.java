/*
 * Shared helpers for the checkers: logging gated by a static verbose flag, console output, Base64
 * decoding of stored ids, GUID-format validation, hex dumps and id listings. writeId opens its
 * output file on first use and keeps the writer in CheckIndex's static fields, where main closes
 * it.
 */
package com.ibm.es.nuvo.checkindex;

import com.ibm.es.nuvo.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Base class for CheckIndex classes.
 * 
 */
public class CheckIndexBase
{
	/**
	 * Snapshot of verbose taken at construction and used to skip building log strings; log itself
	 * checks the static flag.
	 */
	public boolean lg = false;
	private String clsnm = null;
	private static boolean verbose = false;

	public static void enableLogging()
	{
		verbose = true;
	}

	public CheckIndexBase()
	{
		clsnm = this.getClass().getSimpleName();
		lg = verbose;
	}

	public void log(String txt)
	{
		if (verbose)
			out(clsnm + "." + txt);
	}

	public void out(String txt)
	{
		System.out.println(txt);
	}
	
	/**
	 * Returns an empty string for any failure, including null input, since toCharArray on null
	 * throws.
	 */
	public static String base64decodeHandleException(String val)
	{
		try
		{
			return base64decode(val);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	/**
	 * The decoded bytes are interpreted as UTF-8 text.
	 */
	public static String base64decode(String val) throws Exception
	{
		char[] chars = val.toCharArray();
		byte[] v = Base64.decode(val.toCharArray(), chars.length);
		return new String(v, "UTF-8");
	}
	public boolean isId(String value)
	{
		// %O value - e.g. 0000012b-75b0-e6da-637d-9416ce914ab0
		// %N value - e.g. {0000012b-75b0-e6da-637d-9416ce914ab0}
		// %D value - e.g. 0000012b75b0e6da637d9416ce914ab0
		if (value == null)
			return false;
		int valueLength = value.length();
		// 36 characters is the shortest accepted form: 32 hex digits plus 4 hyphens.
		if (valueLength < 36)
		{
			return false;
		}
		
		int length = 0;
		int brackets = 0;
		boolean whitespace = false;

		for (int i=0; i<valueLength; i++)
		{
			char c = value.charAt(i);

			// Whitespace before the first digit is ignored. After any digit, whitespace sets the
			// flag, and any later non-whitespace character, including '}', causes rejection.
			if (Character.isWhitespace(c))
			{
				// First whitespace ends the counting, i.e. allow trailing white
				whitespace = length > 0;
			}
			else
			{
				if (whitespace)
				{
					// ERROR - Contained whitespace
					return false;
				}
				if (c == '{')
				{
					if (brackets != 0 || length != 0) // Must come first
					{
						// ERROR - Multiple curly brackets
						return false;
					}
					brackets++;
				}
				else if (c == '}')
				{
					if (brackets != 1 || length != 36) // Must come last
					{
						// ERROR - Multiple curly brackets
						return false;
					}
					brackets++;
				}
				else if (length == 8 || length == 13 || length == 18 || length == 23)
				{
					if (c != '-')
					{
						// ERROR - Missing -
						return false;
					}
					length++;
				}
				else
				{
					if (c < '0' || c > '9')
					{
						if (c < 'a' || c > 'f')
						{
							if (c < 'A' || c > 'F') {
								// ERROR - Invalid character
								return false;
							}
						}
					}
					length++;
				}
			}
		}
		
		// brackets is 0 when there are no braces and 2 when both are present; 1 means an unmatched
		// '{'.
		return length == 36 && brackets != 1;// '{' and '}' are both optional
	}

	public String stringToHex(String binId)
	{
		if (binId == null)
			return "<null>";

		// Each character becomes one or more UTF-8 bytes, each shown as two hex digits; for
		// example, "A" gives "41" and "é" gives "C3A9".
		byte[] bytes = binId.getBytes(Charset.forName("UTF-8"));

		return bytesToHex(bytes);
	}
	private String bytesToHex(byte[] binId)
	{
		if (binId == null)
			return "<null>";

		StringBuffer hxId = new StringBuffer();
		for (byte b : binId)
		{
			hxId.append(String.format("%02X", b));
		}
		return hxId.toString();
	}

	/**
	 * With idFilePath set, it writes lines of the form "item,id" or "item,id,deleted". If the file
	 * cannot be opened, idFilePath is cleared, so this call and all later ones print to the
	 * console instead. A write failure throws a RuntimeException.
	 */
	public void writeId(String id, int item, boolean deleted)
	{
		if (lg) log("writeId, id=" + id + ", item=" + item + ", deleted=" + deleted + ", idFilePath=" + (CheckIndex.idFilePath == null ? "null" : CheckIndex.idFilePath));

		String _del = deleted ? ",deleted" : "";

		if (CheckIndex.idFilePath != null)
		{
			if (CheckIndex.idWriter == null)
			{
				try
				{
					File f = new File(CheckIndex.idFilePath);
					CheckIndex.idFileWriter = new FileWriter(f);
					CheckIndex.idWriter = new BufferedWriter(CheckIndex.idFileWriter);
				}
				catch (IOException e)
				{
					out("Failed to create Id listing file [" + CheckIndex.idFilePath + "] " + e.getLocalizedMessage());
					CheckIndex.idFilePath = null;
				}
			}
			if (CheckIndex.idFilePath != null)
			{
				try
				{
					CheckIndex.idWriter.write(item + "," + id + _del);
					CheckIndex.idWriter.newLine();
					return;
				}
				catch (Exception e)
				{
					throw new RuntimeException("Failed to write Ids file [" + CheckIndex.idFilePath + "]", e);
				}
			}
		}

		System.out.println("(" + item + ") Id=" + id + _del);
	}

}
