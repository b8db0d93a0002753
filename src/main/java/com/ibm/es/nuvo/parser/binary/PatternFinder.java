package com.ibm.es.nuvo.parser.binary;

import java.io.UnsupportedEncodingException;

/**
 * Check if an input string defined in a byte array contains a pattern.  The matching is
 * case-insensitive.
 */
public class PatternFinder 
{
	private boolean isMatch = false;
	private int matchPosition = -1;
	
	/**
	 * Constructor
	 */
	public PatternFinder() 
	{
	}

	/**
	 * Check if the input string contains the pattern
	 * @param data the input bytes
	 * @param pattern the pattern to look for
	 */
	public void parse(byte[] data, String pattern)
	{
		isMatch = false;
		matchPosition = -1;
		
		if (data.length == 0)
			return;
		
		// An empty pattern reports no match rather than a match at position 0.
		if (pattern.length() == 0)
			return;
		
		if (data.length < pattern.length())
			return;
				
		/* change to lower case */
		pattern = pattern.toLowerCase();
		
		/* start matching */
		for (int i = 0; i < data.length - pattern.length() + 1; i++)
		{
			boolean allMatching = true;
			
			for (int j = 0; j < pattern.length(); j++)
			{
				// Cannot trigger, because the outer bound already keeps i + j below data.length.
				if (i + j >= data.length)
					break;
				
				// Each byte is compared as a single character, so multibyte UTF-8 text matches
				// case-insensitively only for ASCII letters. Negative bytes cast to high chars,
				// which never equal ASCII pattern characters.
				if (Character.toLowerCase((char)data[i + j]) != pattern.charAt(j))
				{
					allMatching = false;
					break;
				}					
			}
			
			if (allMatching == true)
			{
				isMatch = true;
				matchPosition = i;
				break;
			}
			
		}
		
	}
	
	/**
	 * Check the result of the last parse()
	 */
	public boolean isMatch()
	{
		return isMatch;
	}
	
	/**
	 * Check the result of the last parse() and return the first offset of the pattern
	 */
	public int getFirstMatchPosition()
	{
		return matchPosition;
	}
	
	private static void test(String data, String pattern)
	{
		PatternFinder finder = new PatternFinder();
		
		try
		{
		finder.parse(data.getBytes("UTF-8"), pattern);
		System.out.println("\"" + data + "\" contains \"" + pattern + "\": " + finder.isMatch() + " (" + finder.getFirstMatchPosition() + ")"); 
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	// test
	public static void main(String[] args)
	{
		test("a", "a");
		
		test("abc", "abc");
		test("abc", "a");
		test("abc", "b");
		test("abc", "c");
		
		test("cat dog horse", "cat");
		test("cat dog horse", "dog");
		test("cat dog horse", "horse");	
		test("cat dog horse", "cat dog");
		test("cat dog horse", "dog horse");
		test(" cat dog horse", "dog horse");
		test("               cat             \ngdog horse", "dog horse");
		test(" cat cat cat", "cat");
		test(" cat cat dog", "dog");
				
		System.out.println("Negative:");
		test("cat dog horse", "car");
		test("cat dog horse", "cat  dog");
		
		test("ab", "abc");
		test("ab", "");
		test("", "a");
		test("", "");		
		
		test(" cat cat do", "dog");
		
	}
}
