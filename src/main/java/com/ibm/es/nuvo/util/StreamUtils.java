/*
 * Reads an input stream to its end, as text decoded with a named charset or as raw bytes. Both
 * methods repeat 4096-unit reads until read returns -1. When a read returns zero, they wait 5 ms
 * before trying again. Because of this, they block until end of stream and can throw
 * InterruptedException.
 */
package com.ibm.es.nuvo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <P>Utilities to help extract data as either a byte array or string from an InputStream
 * where it is not know a previori how much data is available in the stream.
 * 
 */
public class StreamUtils {
    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
    
    public static String getStreamDataAsString(InputStream is, String CCSID)
        throws IOException, InterruptedException
    {
        int charsRead;
        // The CCSID is used as a charset name, so an unknown name fails here with an IOException.
        InputStreamReader isr = new InputStreamReader(is, CCSID);
        final char buffer[] = new char[4096]; 
        StringBuilder xmlDoc = new StringBuilder(50000);
        
        charsRead = isr.read(buffer);
        
        // Only -1 ends the loop, so a stream that never closes keeps this call blocked.
        while (charsRead >= 0) {
            if (charsRead > 0) {
                xmlDoc.append(buffer, 0, charsRead);
            } else {
                // The short sleep stops a tight spin while the stream has nothing ready.
                Thread.sleep(5);
            }
            charsRead = isr.read(buffer);
        }
        
        return xmlDoc.toString();
    }
    
    public static byte[] getStreamDataAsBytes(InputStream is)
        throws IOException, InterruptedException
    {
        int bytesRead;
        final byte buffer[] = new byte[4096]; 
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bytesRead = is.read(buffer);
        
        while (bytesRead >= 0) {
            if (bytesRead > 0) {
                bos.write(buffer, 0, bytesRead);
            } else {
                Thread.sleep(5);
            }
            bytesRead = is.read(buffer);
        }
        
        return bos.toByteArray();
    }

}
