package com.ibm.es.nuvo.parser.binary;

import java.util.List;

public class FileSignatureMatcher 
{
	/**
	 * Check if the input data matches a given signature
	 * @param data the input data
	 * @param signature the signature
	 * @return true or false, indicating whether the input matches the signature
	 */
	public static boolean match(byte[] data, MagicNumber signature)
	{
		// Rejects data too short to hold the signature at its offset, e.g. start 4 with length 4
		// needs at least 8 bytes, so the loop below cannot index past the end.
		if (data.length < signature.getStart() + signature.getLength())
			return false;
		
		boolean matches = true;
		int signatureLength = signature.getLength();
		int startPosition = signature.getStart();
		
		for (int i = 0; i < signatureLength; i++)
		{
			if (signature.getSignature()[i] != data[startPosition + i])
			{
				matches = false;
				break;
			}
		}
		
		return matches;
	}
	
	/**
	 * Tries the longest prefix of the data first, shrinking by one byte each pass, so the longest
	 * signature that matches from offset 0 wins. Signature start positions are ignored here.
	 */
	public static MagicNumber match(byte[] data, Trie signatures)
	{
		int maxSignatureLength = Math.min(signatures.getMaxWordLength(), data.length);
		
		for (int i = 0; i < maxSignatureLength; i++)
		{
			byte[] searchArray = new byte[maxSignatureLength - i];
			System.arraycopy(data, 0, searchArray, 0, maxSignatureLength - i);
			
			List<MagicNumber> result = signatures.getWords(searchArray);
			
			if (result.size() > 0)
			{
				for (MagicNumber m_number : result)
				{
					// getWords returns every signature that extends the prefix; only a signature
					// exactly as long as the prefix actually matches the data.
					if (m_number.getSignature().length == searchArray.length)
						return m_number;
				}
			}
		}
		
		return null;
	}	
}
