/*
 * Text parsers inherit an encoding check. open sizes a sample buffer and reads the confidence
 * threshold. When the threshold is positive, doParse reads the sample ahead through
 * PlaybackInputStream, runs the ICU detector on it and passes the detected name to the subclass
 * parseText. The stream handed on replays the sample first, so parseText still reads the document
 * from its first byte. With a threshold of zero nothing is read ahead and parseText gets the
 * original stream with a null encoding. The buffer and detector are held per instance and
 * overwritten by each doParse call.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * AbstractTextParser is the abstract base class of parsers that handle text
 * formats. The property "max.text.size.examine" defines the number of bytes
 * to examine in order to guess the encoding with the ICU charset detector.
 *
 * If "required.text.confidence" is greater than zero and the detected
 * encoding does not reach that confidence, the document is rejected as an
 * unsupported format.
 */
public abstract class AbstractTextParser extends AbstractParser {
    static private final String copyright = "Acme Software Confidential OCO Source Materials"
	    + " \u00A9 Copyright Acme Software 2006, 2012."
	    + "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

    private static final String PARAM_REQUIRED_CONFIDENCE = "required.text.confidence";

    private static final String PARAM_EXAMINE_SIZE = "max.text.size.examine";

    private static final int DEFAULT_REQUIRED_CONFIDENCE = 0;

    private static final int DEFAULT_EXAMINE_SIZE = 4096;

    private CharsetDetector detector;
    private int requiredConfidence;
    private byte[] buf;

    /**
     * An absent or non-numeric property falls back to the default; the default examine size of
     * 4096 gives a 4096-byte sample buffer.
     */
    public void open(Properties prop) {
	detector = new CharsetDetector();
	requiredConfidence = safeGetParameterAsInt(prop,
	    PARAM_REQUIRED_CONFIDENCE, DEFAULT_REQUIRED_CONFIDENCE);
	int max = safeGetParameterAsInt(prop,
	    PARAM_EXAMINE_SIZE, DEFAULT_EXAMINE_SIZE);

	buf = new byte[max];
    }

    /**
     * Swallows NumberFormatException, so "abc" yields defaultValue, and so does " 10" with a
     * leading space, since Integer.parseInt does not trim.
     */
    private final static int safeGetParameterAsInt(Properties prop,
	String name,
	int defaultValue)
    {
	int ret = defaultValue;

	if(prop != null){
	    String v = prop.getProperty(name);
	    if(v != null){
		try{
		    ret = Integer.parseInt(v);
		}catch(NumberFormatException e){
		}
	    }
	}
	return ret;
    }

    @Override
    public final FileCursor doParse(String id, Metadata parent,
				    ExtractedInputStream ein,
				    ParserHandler handler,
				    boolean isDocumentParent)
	throws ParserException {
	String enc = null;
	if(requiredConfidence > 0){
	    try {
		int len;
		PlaybackInputStream pis = new PlaybackInputStream(
		    ein, buf);
		// Detection runs only when the sample filled the whole buffer. A document shorter than the
		// buffer, for example 1000 bytes with the default 4096, skips detection and reaches
		// parseText with enc null even when a confidence is required.
		if ((len = pis.getBufferedSize()) >= buf.length) {
		    detector.setText(new ByteArrayInputStream(buf, 0, len));
		    CharsetMatch m = detector.detect();
		    // ICU confidence runs from 0 to 100; with required.text.confidence 50, a best match at
		    // 42 leaves enc null and the document is rejected.
		    if (m != null
			&& m.getConfidence() >= requiredConfidence)
			enc = m.getName();

		    if (enc == null)
			throw new UnsupportedFormatException(
			    InyoUtil.base64ToString(id, "UTF-8"),
			    parent == null ? null : parent.get("mime.type"));
		}
		// pis replays the sampled bytes before reading the rest of ein, so parseText sees the
		// document from its start.
		return parseText(id, parent, new ExtractedInputStream(pis),
		    handler, isDocumentParent, enc);
	    } catch (IOException e) {
		throw new ParserIOException(
		    InyoUtil.base64ToString(id, "UTF-8"), e);
	    }
	}else{
	    return parseText(id, parent, ein, handler, isDocumentParent, null);
	}
    }

    protected abstract FileCursor parseText(String id, Metadata parent,
					    ExtractedInputStream ein,
					    ParserHandler handler,
					    boolean isDocumentParent, String enc)
	throws ParserException;

    /**
     * Reads up to buffer.length bytes ahead in the constructor, then serves those bytes from the
     * buffer before passing reads through to the wrapped stream.
     */
    protected static class PlaybackInputStream extends FilterInputStream {
	private final byte[] buf;

	private final byte[] singleByte;

	private int pos;

	private int count;

	public PlaybackInputStream(InputStream is, byte[] buffer)
	    throws IOException {
	    super(is);
	    if (buffer == null) {
		throw new NullPointerException();
	    }
	    this.buf = buffer;
	    int remain;
	    int len = count = 0;
	    // Loops because one read may return fewer bytes than asked for; it stops at a full buffer
	    // or when read returns 0 or -1.
	    for (remain = buf.length; remain > 0
		&& (len = is.read(buf, count, remain)) > 0; remain -= len) {
		count += len;
	    }
	    pos = 0;
	    singleByte = new byte[1];
	}

	public int getBufferedSize() {
	    return count;
	}

	@Override
	public int read() throws IOException {
	    int len = read(singleByte, 0, 1);
	    return len > 0 ? (singleByte[0] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b) throws IOException {
	    if (b == null) {
		throw new NullPointerException();
	    }
	    return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
	    if (b == null) {
		throw new NullPointerException();
	    }
	    if (off < 0 || len < 0 || off + len > b.length) {
		throw new IndexOutOfBoundsException();
	    }
	    if (pos < count) {
		// Clamps to the bytes left in the buffer: with count 4096, pos 4000 and len 200, 96 bytes
		// are copied and the next call goes to the wrapped stream.
		int actual = pos + len > count ? count - pos : len;
		if (actual > 0) {
		    System.arraycopy(buf, pos, b, off, actual);
		    pos += actual;
		    return actual;
		}
		return -1;
	    }
	    return super.read(b, off, len);
	}
    }
}
