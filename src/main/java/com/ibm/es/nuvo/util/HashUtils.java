package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.security.MessageDigest;

/**
 * HashUtils handles the encoding and Hashing.
 */
public class HashUtils {
	private static final String COPYRIGHT = "Acme Confidential OCO Source Materials " +
	                                        "\u00A9 Copyright Acme Corp. 2006, 2012.   " +
                                            "US Government Users Restricted Rights - " +
                                            "Use, duplication or disclosure restricted " +
                                            "by GSA ADP Schedule Contract with Acme Corp.";

    /**
     * md5 - hashes a given string, returns as a byte array.  Use Base64 to convert back to string if needed
     * 
     * @param source
     * @return
     * @throws ExtendedException
     */
	static public byte[] md5(String source) throws ExtendedException {
		byte[] bytes = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			bytes = md.digest(source.getBytes("UTF-8"));
		} catch (Exception e) {
			// TO TRANSLATE
			Message msg = new Message("todo");
			throw new ExtendedException(msg, e);
		}
		return bytes;
	}

    /**
     * sha - hashes a given string to SHA, returns as a byte array.  Use Base64 to convert back to string if needed
     * 
     * @param source
     * @return
     * @throws ExtendedException
     */
	static public byte[] sha(String source) throws ExtendedException {
		byte[] bytes = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA");
			bytes = md.digest(source.getBytes("UTF-8"));
		} catch (Exception e) {
			// TO TRANSLATE
			Message msg = new Message("todo");
			throw new ExtendedException(msg, e);
		}
		return bytes;
	}
	
    /**
     * sha256 - hashes a given string to 256 SHA, returns as a byte array.  Use Base64 to convert back to string if needed
     * 
     * @param source
     * @return
     * @throws ExtendedException
     */
	static public byte[] sha256(String source) throws ExtendedException {
		byte[] bytes = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			bytes = md.digest(source.getBytes("UTF-8"));
		} catch (Exception e) {
			// TO TRANSLATE
			Message msg = new Message("todo");
			throw new ExtendedException(msg, e);
		}
		return bytes;
	}
    
	// Prints the hashes of the given word
    static public void main(String[] args) {
    	if (args.length < 1)
    	{
    		System.out.println("Usage: <word>");
    		System.exit(0);
    	}
    	try
    	{
    		String word = args[0];
            System.out.println("Word: " + word);
            byte[] data = md5(word);
            String base64 = Base64.encode(data);
            System.out.print(" MD5 (Raw): ");
            for(byte b: data)
            	System.out.print(b);
            System.out.println();
            System.out.println(" MD5 (Base 64): " + base64);

            data = sha(word);
            base64 = Base64.encode(data);
            System.out.print(" SHA (Raw): ");
            for(byte b: data)
            	System.out.print(b);
            System.out.println();
            System.out.println(" SHA (Base 64): " + base64);
            
            data = sha256(word);
            base64 = Base64.encode(data);
            System.out.print(" SHA 256 (Raw): ");
            for(byte b: data)
            	System.out.print(b);
            System.out.println();
            System.out.println(" SHA 256 (Base 64): " + base64);
            
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
