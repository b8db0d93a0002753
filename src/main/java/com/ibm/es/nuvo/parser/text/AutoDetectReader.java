package com.ibm.es.nuvo.parser.text;

import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Detects the character encoding of an input stream from a byte order mark,
 * from UTF-8 validity of its first bytes, or with the ICU charset detector.
 * The stream is reset after detection.
 */
public class AutoDetectReader {

	private static final String copyright = "Example Co. Confidential OCO Source Materials "
	+ "© Copyright Example Co. 2006, 2012.   "
	+ "US Government Users Restricted Rights - Use, duplication or "
	+ "disclosure restricted by GSA ADP Schedule Contract with Example Co.";
	static private final String UTF_8 = "UTF-8";
	static private final byte[] BOM_UTF_8 = new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };
	static private final byte[] BOM_UTF_16_LITTLE_ENDIAN = new byte[] { (byte)0xFF, (byte)0xFE };
	static private final byte[] BOM_UTF_16_BIG_ENDIAN = new byte[] { (byte)0xFE, (byte)0xFF };
	static private final byte[] BOM_UTF_32_LITTLE_ENDIAN = new byte[] { (byte)0xFF, (byte)0xFE,
			(byte)0x00, (byte)0x00 };
	static private final byte[] BOM_UTF_32_BIG_ENDIAN = new byte[] { (byte)0x00, (byte)0x00,
	(byte)0xFE, (byte)0xFF };
	static private final byte[][] BOMS = new byte[][] { BOM_UTF_8, BOM_UTF_16_LITTLE_ENDIAN,
			BOM_UTF_16_BIG_ENDIAN, BOM_UTF_32_LITTLE_ENDIAN, BOM_UTF_32_BIG_ENDIAN };
	static private final String[] BOMS_ENCODINGS = new String[] { "UTF8", "UTF16LE", "UTF16BE",
	"UTF32LE", "UTF32BE" };
	
	/** Default prefetch size */
	public static final int DEFAULT_PREFETCH_SIZE = 4096*4;
	
	/* detected encoding */
	private String encoding;
	
	
    /**
     * Detects the encoding of the given input stream.
     * <p>
     * First, if the stream starts with a Byte Order Mark (BOM), the encoding
     * is set accordingly. Next, if the prefetched bytes decode as UTF-8, UTF-8
     * is used. Otherwise the ICU detector is asked, and the declared encoding
     * is used when no supported match is found.
     *
     * @param input input stream
     * @param declaredEncoding encoding to fall back to
     * @param detectionBufferSize number of bytes examined
     * @param encodingDetectionConfidence minimum detector confidence
     * @throws IOException if the input stream could not be read
     * @throws ParserException 
     */
    public AutoDetectReader(ExtractedInputStream input, String declaredEncoding, int detectionBufferSize, int encodingDetectionConfidence)
            throws IOException, ParserException {
        byte[] buf = new byte[detectionBufferSize];
        // The pushback capacity equals the buffer size, so all prefetched bytes can be pushed
        // back.
        PushbackInputStream pis = new PushbackInputStream(input, buf.length);
        int pos = 0;
        int remain = buf.length;
        int len;
        // Reads until the buffer is full or the stream ends; pos is the number of bytes actually
        // read.
        while (remain > 0 && (len = pis.read(buf, pos, remain)) > 0) {
            pos += len;
            remain -= len;
        }

        // BOMs are tested in order, so the UTF-16LE mark FF FE matches before UTF-32LE FF FE 00
        // 00, which is never reported. A short read still compares the zero bytes left in the
        // buffer.
        for(int i = 0; i < AutoDetectReader.BOMS.length; i ++){
        	byte[] bom = AutoDetectReader.BOMS[i];
        	boolean bomFound = true;
        	for(int j = 0; j < bom.length; j++){
        		if(buf[j] != bom[j]){
        			bomFound = false;
        			break;
        		}
        	}
        	if(bomFound == true){
        		encoding = AutoDetectReader.BOMS_ENCODINGS[i];
        		break;
        	}
        }

        if (encoding != null) {
        	pis.unread(buf, 0, pos);
        	input.reset();
        	return;
        }

        try {
        	Charset charset = Charset.forName(UTF_8);
        	CharsetDecoder dec = charset.newDecoder();
        	// The whole buffer is decoded, including unread zero bytes and a multibyte character
        	// cut off at the end of the buffer; a decoding error only means the content is not
        	// treated as UTF-8.
        	dec.decode(ByteBuffer.wrap(buf));
        	encoding = UTF_8;
        } catch(Exception e) {
        	// not an UTF-8 content, go to next step
        }
        if(encoding != null) {
        	pis.unread(buf, 0, pos);
        	input.reset();
        	return;
        }
        
        // An empty stream skips the ICU detector and ends with the declared encoding.
        if (pos > 0) {
        	CharsetDetector detector = new CharsetDetector();
        	detector.setText(new ByteArrayInputStream(buf, 0, pos));
        	if (declaredEncoding != null) 
        		detector.setDeclaredEncoding(declaredEncoding);
        	CharsetMatch[] matches = detector.detectAll();
        	// The best match counts only if its confidence is strictly above the threshold.
        	if((matches != null) && (matches.length > 0) && (matches[0].getConfidence() > encodingDetectionConfidence)){
        		encoding = matches[0].getName();
        	}
        	
        	// A Java-unsupported best match is replaced by the second match when that one passes
        	// the same checks, otherwise by the declared encoding.
        	if(encoding != null && !Charset.isSupported(encoding)) {
        		if ((matches != null) && (matches.length > 1) && (matches[1].getConfidence() > encodingDetectionConfidence) && Charset.isSupported(matches[1].getName())) {
        			encoding = matches[1].getName();
        		} else {
        			encoding = declaredEncoding;
        		}
        	}
        }

        if (encoding != null) {
        	// Each exit pushes the bytes back and resets the input, so reading restarts at the
        	// first byte.
        	pis.unread(buf, 0, pos);
        	input.reset();
        	return;
        }

        // No detection succeeded, so the declared encoding is used, and it may be null.
        encoding = declaredEncoding;
        pis.unread(buf, 0, pos);
        input.reset();
    }
    
    
    /**
     * Returns the detected encoding.
     *
     * @return detected encoding
     */
    public String getEncoding() {
    	return encoding;
    }
}
