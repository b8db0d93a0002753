/*
 * Frames the socket protocol between this server and its clients. getHeaders reads a
 * length-prefixed block of key:value lines into a table, and the sendResponse overloads,
 * sendPayLoad, sendChunkedPayLoad and sendTerminator write replies back. Status replies begin with
 * a 2-byte status (one overload writes a 4-byte int), followed where needed by a 2-byte length and
 * a record of length-prefixed UTF-8 name/value strings built by writeString and sized by the
 * static record-length constants. Other overloads send Java-serialized batch or configuration
 * objects instead. Most senders, and getHeaders, add their count and elapsed nanoseconds to shared
 * QueryMonitor counters, and empty first requests are reported through one lock-guarded warning
 * manager.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.constructor.ConstructorConfiguration;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.WarningManager;
import com.ibm.es.nuvo.documentqueue.DocumentBatch;
import com.ibm.es.nuvo.search.QueryMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

public class InyoSocketUtil
{
	
	private static final String sourceClass = InyoSocketUtil.class.getName();
	private static final String copyright = "Examplesoft Confidential OCO " +
	"Source Materials " +
	"\u00a9" +
	" Copyright Examplesoft 2006, 2012.   " +
	  "US Government Users Restricted Rights - Use, duplication or disclosure" +
      " restricted by GSA ADP Schedule Contract with Examplesoft.";

	private static String s_className = InyoSocketUtil.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	//To prevent message flooding
	private static final int WARNING_COUNT = 100;
	/**
	 * 12 * 60 = 720 minutes, interpreted through the TimeUnit.MINUTES argument below.
	 */
	private static final int WARNING_TIME_WAIT_MIN = 12 * 60; //min
	private static final int WARNING_FREQUENCY_MIN = 0; //min
	
	private static Message msg = new Message("G0382I.IOEXCEPTION_ON_FIRST_REQUEST");
	/**
	 * Shared by all threads; getHeaders serializes its addWarning calls through lock. The count,
	 * wait and frequency limits above are passed with the message text at WARNING level.
	 */
	private static WarningManager warningManager = new WarningManager(WARNING_COUNT, WARNING_TIME_WAIT_MIN, 
			WARNING_FREQUENCY_MIN, TimeUnit.MINUTES,
			msg.getFormattedTextWithDisplayKey(), Level.WARNING, true);
	
	/**
	 * Guards warningManager; getHeaders is the only user.
	 */
	private static final Object lock = new Object();

    /**
     * Reads the request headers and stores them as name/value pairs.
     * @param in stream to read the headers from
     * @param params table receiving the header name/value pairs
     * @param firstTime flag to indicate whether the method is being called for the first read
     * @return status code indicating the outcome of the read operation.
     *             0 - successful read;
     *            -1 - SocketTimeoutException
     *            -2 - (non-SocketTimeout) IOException
     *            -3 - empty request (no incoming data)
     * @throws InyoException if the header length is invalid or an SSL error occurs
     */
    public static int getHeaders(DataInputStream in, Hashtable<String, String> params, boolean firstTime) throws InyoException {
    	InyoTracer.entering();
    	long startTm = System.nanoTime();
		int retCode = 0;

		byte[] buff = null;	
		
		try {
			// The length arrives as a 2-byte value. The marker
			// InyoConstants.PROTOCOL_INTEGER_PREFIX means the real length follows as a 4-byte int,
			// which allows lengths past the short range.
			int len = in.readShort();
			if (len == InyoConstants.PROTOCOL_INTEGER_PREFIX) len = in.readInt();
			
			// A negative length cannot size a buffer, so it is rejected at once and nothing more
			// is consumed.
			if (len < 0) {
				InyoException ie = new InyoException(new Message("D0125E.WRONG_HEAD_LEN", len, MAX_HEADER_LEN));
				throw ie;
			} else if (len > MAX_HEADER_LEN) {
                // Drain the oversized header from the stream before reporting the error
                buff = new byte[MAX_HEADER_LEN];
                int totalBytesRead = 0;
                int bytesRead = 0;
                // Reads slices of at most MAX_HEADER_LEN into the scratch buffer. read may return
                // fewer bytes than asked, and the loop subtracts only what it got. Example: len
                // 2,500,000 asks for 1,048,576, then 1,048,576, then 402,848 if each read is full.
                for (int bytesToRead = len; bytesToRead > 0; bytesToRead -= bytesRead) {
                    int howMuchToRead = Math.min(bytesToRead, MAX_HEADER_LEN);
                    bytesRead = in.read(buff, 0, howMuchToRead);
                    if (bytesRead < 0) {
                        break; // end of stream reached
                    }
                    totalBytesRead += bytesRead;
                }
                InyoException ie = new InyoException(new Message("D0125E.WRONG_HEAD_LEN", len, MAX_HEADER_LEN));
                throw ie;               
            } else {
                // blockRead returns early at end of stream, so a short stream leaves the tail of
                // buff as zero bytes, and these are decoded with the rest.
                buff = new byte[len];
                blockRead(in, buff, len); 
            }
            
			// Decodes exactly len bytes as UTF-8. len is then reset to the character count,
			// because the parser walks characters, not bytes.
			StringBuffer s = new StringBuffer(new String(buff, 0, len, "UTF-8"));
			String delimit1 = ":";
			String delimit2 = "\n";			
			int j = 0;			
			len = s.length();
			// Each pass takes a key up to the next colon and a value up to the following newline,
			// both trimmed, so "a:b:c\n" gives key a and value "b:c". Example: "a:1\n b:2\n"
			// yields a=1 and b=2. A trailing fragment without a colon or without a later newline
			// is dropped, and a repeated key keeps its last value.
			do {
				int idx = -1;
				idx = s.indexOf(delimit1, j);
				if(idx < 0) break;
				
				String key = s.substring(j, idx).trim(); 
				j = idx+1;
				idx = s.indexOf(delimit2, j);					
				if(idx < 0) break; 
				String val = s.substring(j, idx).trim();
				j = idx+1;
				params.put(key, val);
			} while(j < len);

        } catch (SocketTimeoutException e) {
			// A timeout is logged at SEVERE but not rethrown; the caller only sees -1.
			retCode = -1;
            ExtendedException extendedException = new ExtendedException(e);
			s_logger.log(Level.SEVERE, extendedException.getFormattedText(true));
		} catch (IOException e) {
			retCode = -2;
			// SSL failures are the one kind of IOException escalated as InyoException; every other
			// IOException yields -2.
			if (e instanceof SSLException) {
				throw new InyoException(e); 
			}
			// With entries present the exception is logged directly rather than passed to the
			// rate-limited warning manager.
			if (params.size() > 0) {
				s_logger.warning("IOException after reading partial request. Request headers: " + params
						+ "\nException: " + ExtendedException.getFormattedText(e));					
			}
			else if (firstTime) {
				//the first request may arrive without data;
				//the warning manager limits how often this is reported
				synchronized(lock) {
					warningManager.addWarning(e);
				}
			}
		}
		
		InyoTracer.exiting();

		// A clean read that produced no pairs, such as an empty or delimiter-free header, becomes
		// -3. Callers can then tell it apart from a parsed request.
		if ((retCode == 0) && (params.size() == 0)) {
			retCode = -3; //no incoming data!
		}
		
		// Timing is recorded on every path that does not throw, including the -1, -2 and -3
		// results.
		long elpTm = (System.nanoTime() - startTm);
		QueryMonitor.sockGetHeaders.incrementAndGet();
		QueryMonitor.sockGetHeadersDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockGetHeadersMaxDuration, elpTm);
		
		return retCode;
	}		
	
    public static void blockRead(InputStream in, byte[] b, int len) throws IOException {
		InyoTracer.entering(sourceClass, "blockRead");
		
	    // InputStream.read may return fewer bytes than asked, hence the loop: i counts bytes
	    // filled and j the bytes still wanted. Example: len 10 with reads of 4 then 6 asks for 10,
	    // then 6. At end of stream it returns quietly, leaving the rest of b unchanged.
	    int i = 0;
	    int j = len;
	    while (i < len) {
	    	int k = in.read(b, i, j);
	    	if (k < 0) break;
	    	i = i + k;
	    	j = len - i;
	    }
		InyoTracer.exiting(sourceClass, "blockRead");
	}
    
	public static void dump(byte[] b) {
		InyoTracer.entering(sourceClass, "dump");
        // Prints the bytes to standard error decoded as UTF-8. Any failure is printed and
        // swallowed, so the caller never sees it.
        try {
			System.err.println(new String(b, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
        InyoTracer.exiting(sourceClass, "dump");
	}

	//send back the given status as response
	public static void sendResponse(int status, DataOutputStream dout) throws InyoException {
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendResponse1");
        try {
        	// Unlike the other status senders, this writes a 4-byte int, so the receiver must read
        	// an int here.
        	dout.writeInt(status);
            dout.flush();
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, e);
        }
        InyoTracer.exiting(sourceClass, "sendResponse1");
        
        // Counters are skipped when the write throws, because the exception leaves before this
        // point.
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }
	
		//send back the given status as response
	public static void sendResponse(short status, DataOutputStream dout) throws InyoException, SocketException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendResponse2");
        try {
        	dout.writeShort(status);
            dout.flush();
        } catch (java.net.SocketException se) {
			throw se;
		} catch (IOException e) {
            throw new InyoException(Level.WARNING, e);
        }
        InyoTracer.exiting(sourceClass, "sendResponse2");
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }

	
	//send back the ok status as response
	public static void sendResponse(DataOutputStream dout) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendResponse3");

        try {
        	// Status 1 is the ok value; sendPayLoad and sendTerminator start with the same value.
        	short status = 1;
            dout.writeShort(status);
            dout.flush();

        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
        InyoTracer.exiting(sourceClass, "sendResponse3");
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }
	
	//send back the status of the given structure as response
	public static void sendResponse(DataOutputStream dout, StatusStructure stats) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendResponse4");

		// Only STATUS_ERR_MESG and STATUS_KEEP_ALIVE carry a body; any other status is sent alone.
		int status = stats.getStatus();
        try {
        	dout.writeShort(status);
			if (status == InyoConstants.STATUS_ERR_MESG) {
				InyoException ex = stats.getError();
				// With no error attached, the error status goes out without a length or record.
				if (ex != null) {
					//msgid recordlen key len keystring val len valuestring
					String key = ex.getNonLocalizedMessage().getDisplayKey();
					String val = ex.getFormattedText(ex.getLocale());
					// The record length counts every byte after it: BASE_RECORD_LENGTH (20) plus
					// the key and the UTF-8 text. Example: a 6-character key and 10-byte text give
					// 36.
					short envLen = (short) (InyoSocketUtil.BASE_RECORD_LENGTH + key.length() + val.getBytes("UTF-8").length);                
					dout.writeShort(envLen);
					InyoSocketUtil.writeString(dout, InyoSocketUtil.KEY_MSGID);
					InyoSocketUtil.writeString(dout, key);
					InyoSocketUtil.writeString(dout, InyoSocketUtil.KEY_MSGTEXT);
					InyoSocketUtil.writeString(dout, val);
				}
			} else if (status == InyoConstants.STATUS_KEEP_ALIVE) {
				// The keep-alive body is one length-prefixed string with no record length before
				// it.
				InyoSocketUtil.writeString(dout, stats.getStatusMessage());
			}
            dout.flush();
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
        InyoTracer.exiting(sourceClass, "sendResponse4");
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }
	
	//send back but with exception as response
	public static void sendResponse(DataOutputStream dout, InyoException ex) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendResponse5");
              
        // Status 6 always carries the MsgId/MsgText record built from ex, laid out as in the error
        // branch of the previous overload.
        short status = 6;

        try {
            dout.writeShort(status);

            //msgid echoed back due to the error
            String key = ex.getNonLocalizedMessage().getDisplayKey();
            String val = ex.getFormattedText(ex.getLocale());
            short envLen = (short) (InyoSocketUtil.BASE_RECORD_LENGTH + key.length() + val.getBytes("UTF-8").length);                
            dout.writeShort(envLen);
            InyoSocketUtil.writeString(dout, InyoSocketUtil.KEY_MSGID);
            InyoSocketUtil.writeString(dout, key);
            InyoSocketUtil.writeString(dout, InyoSocketUtil.KEY_MSGTEXT);
            InyoSocketUtil.writeString(dout, val);

            dout.flush();
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
        InyoTracer.exiting(sourceClass, "sendResponse5");
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }

	private static void writeString(DataOutputStream dout, String s) throws IOException {
        InyoTracer.entering();
		try {
			// The 2-byte prefix counts UTF-8 bytes, not characters, so non-ASCII text gets a
			// prefix larger than s.length().
			byte[] buf = s.getBytes("UTF-8");
			dout.writeShort(buf.length);
			dout.write(buf);
		} catch (UnsupportedEncodingException e) {
			//never
		}
        InyoTracer.exiting();
	}
	
	/**
	 * Fixed part of a message record: prefix and name MsgId, value prefix, prefix and name
	 * MsgText, value prefix, so 2+5+2+2+7+2 = 20. The key constants declared further down are
	 * usable here because they are compile-time constants.
	 */
	private static final short BASE_RECORD_LENGTH;
	static {
		BASE_RECORD_LENGTH = (short) (
					2 + InyoSocketUtil.KEY_MSGID.length() + 2 + 2 + InyoSocketUtil.KEY_MSGTEXT.length() + 2);
	}
	
	private static final short PARSE_RECORD_LENGTH_NO_MESG;
	/**
	 * Works out to 20 + 7 = 27 in the initializer below.
	 */
	private static final short PARSE_RECORD_LENGTH_WITH_MESG;
	static {
		// 2 + 3 + 2 = 7: the Doc name with its prefix, plus the prefix of the document id.
		PARSE_RECORD_LENGTH_NO_MESG = (short) ( 
				2 + InyoSocketUtil.KEY_DOCUMENT_ID.length() + 2);
		
		//this will give additional length of 2 + KEY_MSGID.length() + 2 + 2 + KEY_MSGTEXT.length() + 2
		//which is equivalent to BASE_RECORD_LENGTH  
		PARSE_RECORD_LENGTH_WITH_MESG = (short) ( 
				InyoSocketUtil.BASE_RECORD_LENGTH + PARSE_RECORD_LENGTH_NO_MESG);

	}
	
	private static final String KEY_MSGID = "MsgId";
	private static final String KEY_MSGTEXT = "MsgText";
	private static final String KEY_DOCUMENT_ID = "Doc";
	private static final String KEY_BATCH_ID = "batchId"; 
	
	/**
	 * Writes the status, the record length and a Doc, MsgId, MsgText record, plus a batchId pair
	 * when the batch id is positive. It returns the total bytes: 2 for status, 2 for the length,
	 * and envLen for the record. No QueryMonitor timing is recorded here.
	 */
	static private int sendMessageParseResponse(DataOutputStream dout, DocParseResult pr) throws InyoException, SocketException {
		
		InyoTracer.entering(sourceClass, "sendErrParseResponse");
		
		int wrote = 0;
		
		short status = pr.getStatusCode();            
		
		try {
			dout.writeShort(status);
	
			//2 + docid len + 2 + 2 + msgid len + 2 + 2 + msgtext len
			wrote += 2;
			String doc = pr.getDocID();
			String key = pr.getMessageID();
			
			// ALL the variables substitution must be performed when calling getMessageText
			String val = pr.getMessageText(null);
			
			int batchId = pr.getBatchId();
			// Converted once so the same text sizes the record and is written.
			String batchIsString = new Integer(batchId).toString();

			
			// The 27 fixed bytes plus id, key and UTF-8 text. Example: id "d1", a 6-character key
			// and 10-byte text give 27+2+6+10 = 45.
			short envLen = (short) (PARSE_RECORD_LENGTH_WITH_MESG 
					+ doc.length() + key.length()
					+ val.getBytes("UTF-8").length);
			
			if (batchId > 0)
			{
				// Adds the name and value text plus their two 2-byte prefixes. Example:
				// batchId 42 adds 2 + 7 + 2 + 2 = 13, matching the bytes on the wire.
				envLen += 2 + KEY_BATCH_ID.length() + 2 + batchIsString.length();
			}
			
			dout.writeShort(envLen);
			
			wrote += 2;    
			writeString(dout, KEY_DOCUMENT_ID);
			writeString(dout, doc);
			
			writeString(dout, KEY_MSGID);
			writeString(dout, key);
			writeString(dout, KEY_MSGTEXT);
			writeString(dout, val);
			
			if (batchId > 0)
			{ 
				writeString(dout, KEY_BATCH_ID);
				writeString(dout, batchIsString);
			}
		
			try {
				dout.flush();
			} catch (SocketException ex) {
				throw ex;
			}
		    
			// Example: envLen 45 returns 2 + 2 + 45 = 49.
			wrote += (envLen);

			InyoTracer.exiting(sourceClass, "sendErrParseResponse");
			
			return wrote;

		} catch (java.net.SocketException se) {
			throw se;
		} catch (IOException e) {
            throw new InyoException(Level.WARNING, e);
        }
	}

	static public int sendResponse(DataOutputStream dout, DocParseResult pr) throws InyoException, SocketException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendResponse6");
		
		// Results with a message are handed to sendMessageParseResponse. That early return skips
		// the timing counters at the end of this method.
		if (pr.hasMessage()) {
			return InyoSocketUtil.sendMessageParseResponse(dout, pr);
		}
		
		int wrote = 0;            
		short status = pr.getStatusCode();
		
		try {
			dout.writeShort(status);
		
			//on error doc id is still included
			wrote += 2;        
			String val = pr.getDocID();
			// 7 fixed bytes plus the id. Example: id "d1" gives 9, and the method returns 2 + 2 +
			// 9 = 13.
			short envLen = (short) (PARSE_RECORD_LENGTH_NO_MESG + val.length());
			dout.writeShort(envLen);
			
			wrote += 2;
			writeString(dout, KEY_DOCUMENT_ID);
			writeString(dout, val);
			
			wrote += (envLen);

	        dout.flush();
	
		    InyoTracer.exiting(sourceClass, "sendResponse6");
		    
		    long elpTm = (System.nanoTime() - startTm);
		    QueryMonitor.sockSend.incrementAndGet();
		    QueryMonitor.sockSendDuration.addAndGet(elpTm);
            QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
	
		    return wrote;
			
		} catch (java.net.SocketException se) {
			throw se;
		} catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
	}
	
	
	/**
	 * Writes len bytes from the start of buf without flushing, so they may stay in dout's buffer
	 * until a later flush. It returns len unchanged, and the timing covers only the buffered
	 * write.
	 */
	static public int writeNoFlush(DataOutputStream dout, byte[] buf, int len) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "write");
		
        try {
            dout.write(buf, 0, len);
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
        InyoTracer.exiting(sourceClass, "write");
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
        return len;
	}

	/**
	 * 65535, the largest length a 2-byte field carries when the receiver reads it as unsigned.
	 */
	static final int MAX_UNSIGNED_SHORT = (int) Math.pow(2, 16)-1;
	  
	//write with header
	static public void sendPayLoad(DataOutputStream dout, byte[] buf, int len) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendPayLoad");
		              
        // Sends a single frame only, unlike sendChunkedPayLoad, so data past 65,535 bytes cannot
        // follow.
        short status = 1;

        try {                        
            dout.writeShort(status);
            
            // check if we have to truncate the payload to accommodate the unsignedness of Java short datatype on the receiving end 
            if(len > MAX_UNSIGNED_SHORT){
            	s_logger.warning("Payload length SHORT overflow, truncating payload at " + MAX_UNSIGNED_SHORT + " bytes. Original length: " + len);
            	// Example: 70,000 bytes sends only the first 65,535; the remainder is dropped, not
            	// sent later.
            	len = MAX_UNSIGNED_SHORT;
            }
            
            // writeShort keeps the low 16 bits, so 65535 goes out as 0xFFFF and is only correct if
            // read as unsigned.
            dout.writeShort(len);            
            
            dout.write(buf, 0, len);
            dout.flush();
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
        InyoTracer.exiting(sourceClass, "sendPayLoad");
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }
	
	
	/**
	 * Splits buf into frames of at most MAX_UNSIGNED_SHORT bytes, each made of status, 2-byte size
	 * and data. Only the final frame carries STATUS_OK.
	 */
	public static void sendChunkedPayLoad(DataOutputStream dout, byte[] buf, int len) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering();
		
		final int CHUNK_SIZE = MAX_UNSIGNED_SHORT;
		int thisChunkSize;
		try {
			// An empty buffer still gets one final frame with ok status and length zero, the same
			// bytes sendTerminator writes.
			if (len==0) {
				dout.writeShort(InyoConstants.STATUS_OK);
				dout.writeShort(0);
				dout.flush();
			}
			else {
				for(int offset=0; offset<len; offset += CHUNK_SIZE) { 
		            // Example: len 140,000 sends 65,535 and 65,535 marked chunked, then 8,930
		            // marked ok. A len of exactly 65,535 is one ok frame, because 0 + 65,535 >=
		            // len.
		            boolean lastChunk = (offset + CHUNK_SIZE) >= len; 
		            thisChunkSize = lastChunk ? len - offset : CHUNK_SIZE; 

		            // status (1 on last chunk, else 14), size of chunk, chunk data
		            if (lastChunk)
		            	dout.writeShort(InyoConstants.STATUS_OK);
		            else
		            	dout.writeShort(InyoConstants.STATUS_OK_CHUNKED);
		            dout.writeShort(thisChunkSize);            
		            dout.write(buf, offset, thisChunkSize);
					dout.flush();
		        }			
			}
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
		
        InyoTracer.exiting();
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
	}


	/**
	 * Writes status 1 followed by length 0, an ok frame with no payload, and flushes it.
	 */
	static public void sendTerminator(DataOutputStream dout) throws InyoException {
		
		long startTm = System.nanoTime();
		
		InyoTracer.entering(sourceClass, "sendTerminator");
        try {
        	short status = 1;
            dout.writeShort(status);

            status = 0;
            dout.writeShort(status);

            dout.flush();
            
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, new Message("D0028E.SEND_DATA_TO_CLIENT_FAILURE"), e);
        }
        InyoTracer.exiting(sourceClass, "sendTerminator");
        
        long elpTm = (System.nanoTime() - startTm);
        QueryMonitor.sockSend.incrementAndGet();
        QueryMonitor.sockSendDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.sockSendMaxDuration, elpTm);
    }

	/**
	 * 1,048,576 bytes; getHeaders rejects any longer header.
	 */
	private static int MAX_HEADER_LEN = 1024*1024; //no header bigger than this
    
    /**
     * Builds a sample header block in memory, runs it through getHeaders, and prints the raw bytes
     * and each parsed entry to standard error.
     */
    static public void main(String[] args) {
		try {
			String test = "name:alex\n job:engineer\n company:examplesoft\n ";
			byte[] b = test.getBytes("UTF-8");
			int len = b.length;
			System.err.println(len);
			
			ByteArrayOutputStream barr = new ByteArrayOutputStream(4096);
			DataOutputStream dout = new DataOutputStream(barr);
			
			dout.writeInt(len);
			dout.write(b);
			byte[] buf = barr.toByteArray();
			
			dump(buf);
			
			ByteArrayInputStream bin = new ByteArrayInputStream(buf);
			DataInputStream din = new DataInputStream(bin);
			//read header
			Hashtable<String, String> headers = new Hashtable<String, String>(10);
			InyoSocketUtil.getHeaders(din, headers, true);
			for (Enumeration<String> paramsEnum = headers.keys(); paramsEnum.hasMoreElements();) {
				String name = paramsEnum.nextElement();
				System.err.println(name + ":" + headers.get(name));					
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Sends docBatch by Java serialization instead of the status framing. Each call makes a new
     * ObjectOutputStream, which writes its own stream header first, so the receiver needs a fresh
     * ObjectInputStream per object sent this way. No timing is recorded.
     */
    static public void sendResponse(DataOutputStream dout, DocumentBatch docBatch) throws InyoException {
    	
    	InyoTracer.entering(sourceClass, "sendResponse7");
        
    	try {
	    	ObjectOutputStream oos = new ObjectOutputStream(dout);
	    	oos.writeObject(docBatch);
	    	dout.flush();
        } catch (IOException e) {
            throw new InyoException(Level.WARNING, e);
        }
	}

    /**
     * Same serialized form and stream-header rule as the batch overload, applied to a collection
     * properties object.
     */
    static public void sendResponse(DataOutputStream dout, AllCollectionProperties collConf) throws InyoException {

		InyoTracer.entering(sourceClass, "sendResponse8");
		try {
    	    ObjectOutputStream oos = new ObjectOutputStream(dout);
    	    oos.writeObject(collConf);
    	    dout.flush();
		} catch (IOException e) {
			throw new InyoException(Level.WARNING, e);
		}
	}

    //get constructor configuration
    public static void sendResponse(DataOutputStream dout, ConstructorConfiguration cnstrConf) throws InyoException {
		InyoTracer.entering(sourceClass, "sendResponse9");
		try {
    	    // Serialized like the other object replies, so the one-stream-per-object rule applies
    	    // here too.
    	    ObjectOutputStream oos = new ObjectOutputStream(dout);
    	    oos.writeObject(cnstrConf);
    	    dout.flush();
		} catch (IOException e) {
			throw new InyoException(Level.WARNING, e);
		}
	}


	//load constructor config
	public static void sendResponse(DataOutputStream dout, LinkedList<ConstructorConfiguration> cnstrConfList) throws InyoException {
		InyoTracer.entering(sourceClass, "sendResponse10");
		try {
    	    // The whole list goes out as one serialized object, elements included, so every
    	    // element must be serializable for writeObject to succeed.
    	    ObjectOutputStream oos = new ObjectOutputStream(dout);
    	    oos.writeObject(cnstrConfList);
    	    dout.flush();
		} catch (IOException e) {
			throw new InyoException(Level.WARNING, e);
		}
	}	
}
