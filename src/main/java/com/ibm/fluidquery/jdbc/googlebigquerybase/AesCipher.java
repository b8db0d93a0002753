/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a fixed IV and a
 * fixed key held in static fields. The constructor builds the IV spec and one Cipher. Each encrypt
 * or decrypt call re-initialises that shared cipher for its mode, so one instance must not be used
 * by two threads at once. Ciphertext bytes go through ByteArrays into a string and come back
 * through AbstractData. Any failure prints a stack trace and yields null.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher
{
	private Cipher cipher;
	private IvParameterSpec ivSpec;

	private static final byte[] iv = new byte[] {
		    0x15, 0x72, (byte)0xfa, 0x7f, 0x04, 0x47, (byte)0xaa, 0x7b, 
		    (byte)0xad, (byte)0xd3, (byte)0x8e, (byte)0xb5, 0x33, 0x0b, 0x72, 0x63
	};
	// placeholder: supply the real 16-byte AES key
	private static final byte[] key = new byte[16];
	
	public AesCipher()
	{
		try
		{
			ivSpec = new IvParameterSpec(iv);
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch(Exception e)
		{ e.printStackTrace();}
	}
	
	public String encrypt(String stringToEncrypt)
	{
		String encryptedString = null;
			
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// Re-initialising on every call resets the CBC chain, so each string is encrypted
			// independently from the same IV.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec,ivSpec);
			
			byte[] srcBuf = null;
			// getBytes() uses the platform default charset.
			srcBuf = stringToEncrypt.getBytes();
			byte[] dstBuf = cipher.doFinal(srcBuf);
			
			encryptedString =  ByteArrays.bytesToEncodedString(dstBuf,dstBuf.length);
		}
		catch(Exception e)
		{ e.printStackTrace();}
		
		// Stays null if any step above threw, including when the constructor failed to create the
		// cipher.
		return encryptedString;
	}
	
	public String decrypt(String stringToDecrypt)
	{
		String decryptedString = null;
		
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec,ivSpec);
			
			byte[] srcBuf = AbstractData.encodedStringToBytes(stringToDecrypt,null,null);	

			byte[] dstBuf = cipher.doFinal(srcBuf);
			decryptedString = ByteArrays.bytesToString(dstBuf, dstBuf.length);
		}
		catch(Exception e)
		{ e.printStackTrace();}
		return decryptedString;
	}
}
