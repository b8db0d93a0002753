/*
 * Wraps a parser input stream, either one passed in or one opened from an ExtractedDocument. It
 * tracks a byte position so that reset can reopen the document and skip back to the mark when the
 * inner stream cannot reset. The document constructor reads one byte ahead to catch an unreadable
 * member early and caches it in firstByte. read and skip hand that byte back before touching the
 * inner stream, and isReadFirstTime records whether it is still pending. Read failures, except
 * those caused by TextExceedsLimitException, are logged and returned as -1, so callers see them as
 * end of stream.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.ResetFileInputStream;
import com.ibm.es.nuvo.util.MonitorUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtractedInputStream extends InputStream {

    static private final String copyright = "Acme Software Confidential OCO Source Materials"
	    + " \u00A9 Copyright Acme Software 2006, 2012."
	    + "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

    private final static Logger s_logger = Logger
	    .getLogger(ExtractedInputStream.class.getName());

    private InputStream inputStream;
    private ExtractedDocument extractedDocument;

    /**
     * Bytes consumed so far; mark copies it, and reset restores it or skips back to it.
     */
    protected int position;

    protected int mark;

    protected boolean isMarkSet;
    
    private boolean stellentParserNeeded = false;
    
    // used to hand back the first byte that was read ahead in the constructor
    protected int firstByte;
    protected boolean isReadFirstTime;

    /**
     * No read-ahead here, so firstByte stays -1 and available defers to the given stream.
     */
    public ExtractedInputStream(InputStream is) {
	inputStream = is;
	firstByte = -1;
	isReadFirstTime = false;
    }

    public ExtractedInputStream(ExtractedDocument extractedDoc)
	    throws ParserException {
	firstByte = -1;
	isReadFirstTime = false;
	this.extractedDocument = extractedDoc;
	if(extractedDoc != null){
	    if(extractedDoc.isStellentParserNeeded()){
		try {
		    stellentParserNeeded = true;
		    // The stellent path opens the document's canonical path with the temp file's length
		    // instead of calling newStream.
		    inputStream = new ResetFileInputStream(extractedDoc.getPath(), (int)new File(extractedDoc.getTempFileName()).length()  );
		} catch (IOException e) {
		    throw new ParserException(extractedDoc
                        .getLogicalFullDocumentName(), e);
		}
	    } else {
		inputStream = extractedDoc.newStream();
	    }
	    
	    /*
	     * Check for a corrupted ZIP header.
	     */
	    try{
		// For ordinary documents available() reports the document size, so a zero-size member
		// skips the read-ahead.
		if(available() > 0){
		    firstByte =  inputStream.read();
		    if(firstByte != -1){
			position++;
			isReadFirstTime = true;
		    }
		}
	    }catch(java.io.IOException e){
		// Any IOException on this first read closes the stream and is reported as a protected or
		// encrypted document.
		try{
		    //we know it was the first read()
		    inputStream.close();
		}catch(java.io.IOException ie){
		    //noop
		}
		//report the file as protected or encrypted
		Message msg = new Message(
                		    "P0031E.PROTECTED_OR_ENCRYPTED_DOCUMENT");
		msg.addArgument("ZIPParser");
		msg.addArgument(extractedDoc.getLogicalFullDocumentName());
		throw new ParserException(msg);
	    }
	}
    }

    public boolean isStellentParserNeeded() {
	return stellentParserNeeded;
    }
    
    public InputStream getInputStream() throws ParserException {
	return this.inputStream;
    }

    public void setInputStream(InputStream is) {
	this.inputStream = is;
    }

    public void setStellentParserNeeded(boolean stellentParserNeeded) {
	this.stellentParserNeeded = stellentParserNeeded;
    }
    
    /**
     * The mark is cleared first, even if the reset then fails.
     */
    public void reset() throws IOException {
	this.isMarkSet = false;
	try {
	    inputStream.reset();
	    this.position = this.mark;
	} catch (IOException ioe) {
	    // reopen the extracted document and skip to the mark
	    try {
		if(this.extractedDocument != null){
		    try {
			this.inputStream.close();
		    } catch (IOException e) {
			s_logger.log(Level.WARNING, "Failed to close the stream: " + ExtendedException.getFormattedText(e));
		    }
		    // The reopened stream starts at byte 0, so skipping mark bytes restores the position,
		    // and the cached first byte no longer applies.
		    this.inputStream = this.extractedDocument.newStream();
		    try{
			this.inputStream.skip(this.mark);
			this.position = this.mark;
			//Reset cached firstBytes
			this.firstByte = -1;
			this.isReadFirstTime = false;
		    }catch (IOException e) {
			// If the skip fails, mark and position both fall back to 0.
			this.mark = 0;
			this.position = this.mark;
			if (s_logger.isLoggable(Level.FINEST)) {
                	    s_logger.log(Level.FINEST, "Failed to skip: " + ExtendedException.getFormattedText(e));
            		}
		    }		    	
		}
	    } catch (Exception e) {
		// Failures while reopening are only logged; reset still returns normally.
		s_logger.log(Level.WARNING, "Failed to reset: " + ExtendedException.getFormattedText(e));
	    }
	}
     }

     public int read() {
	 int count = 0;
	 try {
	     // The cached byte is returned once without advancing position, since the constructor
	     // already counted it.
	     if(this.isReadFirstTime){
		if(this.firstByte > -1){
		     count =  this.firstByte;
		     this.isReadFirstTime = false;
		}else{
		     count = inputStream.read();
		     this.position++;
		}
	     }else{
		     count = inputStream.read();
		     this.position++;
	     }
	 } catch (IOException e) {
	     if (s_logger.isLoggable(Level.FINEST)) {
		 s_logger.log(Level.FINEST, "Failed to read, stream is closed: " + ExtendedException.getFormattedText(e));
	     }
	     count = -1;
	 }
	 return count;
     }

     public int read(byte[] b) throws IOException {
	 return read(b, 0, b.length);
     }

    public int read(byte[] b, int off, int len) throws IOException {
	int count = 0;
	try {
	    if (b == null) {
		throw new NullPointerException();
	    }

	    // Same bounds rules as InputStream.read; a len of 0 returns 0 without touching the stream.
	    if (off < 0 || len < 0 || len > b.length - off) {
		throw new IndexOutOfBoundsException();
	    }

	    if (len == 0) {
		return 0;
	    }
	    if(this.isReadFirstTime){
		if(this.firstByte > -1){
		     b[off] = (byte)this.firstByte; 
		     this.isReadFirstTime = false;
		     // The rest of the request comes from the inner stream after the cached byte: with len
		     // 10 and 5 bytes left, count becomes 6.
		     if(len > 1){
			// end of stream still leaves the cached first byte to report
			count = Math.max(inputStream.read(b, off+1, len-1), 0);
		     }
		     count++;
		     // Lowered by one because the constructor already counted the cached byte, so the net
		     // advance equals the bytes taken from the inner stream.
		     this.position--;
		}else{
		     count = inputStream.read(b, off, len);
		}
	    }else{
		count = inputStream.read(b, off, len);
	    }
	    this.position += count;
	} catch (IOException e) {
	    // A TextExceedsLimitException cause is rethrown, so a size limit stops parsing instead of
	    // looking like end of stream.
	    if(e.getCause() instanceof TextExceedsLimitException){
		throw e;
	    }else{
		if (s_logger.isLoggable(Level.FINEST)) {
		    s_logger.log(Level.FINEST, "Failed to read, stream is closed: " + ExtendedException.getFormattedText(e));
		}
		count = -1;
	    }
	}
	return count;
    }

    public long skip(long n) throws IOException {
	long skipped = 0;
	// A pending cached byte counts as one skipped byte; skip(10) takes it and asks the inner
	// stream for 9.
	if(this.isReadFirstTime && this.firstByte > -1 && n > 0){
	    n--;
	    skipped = 1;
	    this.isReadFirstTime = false;
	}
        try {
	    long actual = inputStream.skip(n);
	    // Position advances by the bytes the inner skip really moved.
	    this.position += actual;
	    skipped += actual;
	} catch (IOException e) {
	    if (s_logger.isLoggable(Level.FINEST)) {
		s_logger.log(Level.FINEST, "Failed to skip: " + ExtendedException.getFormattedText(e));
	    }
	}
	return skipped;
    }

    public int available() throws IOException {
	int size = 0;
	// For ordinary documents this is the whole document size cast to int, not the bytes left
	// unread.
	if(this.extractedDocument != null && !stellentParserNeeded){
	    size = (int)extractedDocument.getDocumentSize(); 
	}else{
	    size = inputStream.available();
	}
	return size;
    }

    public void close() throws IOException {
	this.inputStream.close();
    }

    public void mark(int readlimit) {
	isMarkSet = true;
	this.mark = this.position;
	this.inputStream.mark(readlimit); 
    }

    public boolean markSupported() {
        boolean bmarkSupported = false;
        // With an extracted document, mark is always reported as supported.
        if (extractedDocument == null) {
          bmarkSupported = inputStream.markSupported();
        } else {
          // reset falls back to reopening the document and skipping to the mark, so true is
          // returned here; the warning only logs a stack trace when the inner stream lacks mark
          // support.
          if (inputStream != null && !inputStream.markSupported()) {
            s_logger.warning("Internal WARNING: ExtractedInputStream.markSupported returning TRUE while this.inputStream.markSupported is FALSE: "
                + MonitorUtils.getStackTrace());
          }
          bmarkSupported = true;
        }
	return bmarkSupported;
    }
}
