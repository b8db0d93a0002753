/*
 * Replaces single chars with mapped char sequences from one of two rule tables and writes the
 * result to the wrapped writer. Both tables are static, loaded once at class initialization, and
 * shared by every instance of the same NormType. Array and CharSequence appends stage output in a
 * per-instance buffer, writing it out whenever the next char or mapping would not fit and again at
 * the end of each call. Single-char appends write straight to the writer.
 */
package com.ibm.es.nuvo.normalizer.map;

import com.ibm.es.nuvo.normalizer.Normalizer;
import com.ibm.es.nuvo.normalizer.NormalizerConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps a character to a string.  
 * Also known as character mapping normalizer.
 * 
 */
public class MapNormalizer extends Normalizer {
	
	private static final String copyright =
		"Example Vendor Confidential " + 
		"Source Materials " + 
		"© Copyright Example Vendor 2006, 2012. " +  
		"  Restricted Rights - Use, duplication or disclosure " +
		"restricted by contract with Example Vendor.";

	static final private String s_className = MapNormalizer.class.getName();
	static final private Logger s_logger = Logger.getLogger(s_className);
	
	static private final int DEFAULT_BUFFER_SIZE = 16;
	
	static private NormalizationMap normMapType1 = new NormalizationMap();	
	static private NormalizationMap normMapType2 = new NormalizationMap();	
	
	static private final String NORM_MAP_FILE_TYPE1 = "type1_rules.dat";
	static private final String NORM_MAP_FILE_TYPE2 = "type2_rules.dat";
	
	static private final String KEY_NORM_MAP_FILE_TYPE1 = "whitney.normalizer.type1";
	static private final String KEY_NORM_MAP_FILE_TYPE2 = "whitney.normalizer.type2";
	
	
	static {		
		MapNormalizer.load(normMapType1, NORM_MAP_FILE_TYPE1, KEY_NORM_MAP_FILE_TYPE1);
		MapNormalizer.load(normMapType2, NORM_MAP_FILE_TYPE2, KEY_NORM_MAP_FILE_TYPE2);
	}
	
	/**
	 * Reads the path from the system property named by key, defaulting to the bundled name. An
	 * existing file is read from disk; otherwise the name is resolved as a classpath resource
	 * beside this class. Failures are logged as SEVERE rather than thrown, so the map keeps
	 * whatever rules were read before the failure.
	 */
	private static void load(NormalizationMap normMap, String normMapPath, String key) {
		try {
			// Get the norm map file path defined in System Properties
			File normMapFile = new File(System.getProperty(key, normMapPath));
			
			// Obtain input stream for the given file or a resource
			InputStream in = null;
			
			if (normMapFile.exists() && normMapFile.isFile()) {
				in = new FileInputStream(normMapFile);
			} else {
				in = MapNormalizer.class.getResourceAsStream(normMapPath);
			}
			
			// Loading norm map		
			if (in != null) {
				normMap.load(in);
				in.close();
			} else {
				s_logger.log(Level.SEVERE, new NormalizerConfigurationException(normMapPath).getFormattedText(true));			
			}
			
		} catch (IOException e) {
			s_logger.log(Level.SEVERE, new NormalizerConfigurationException(normMapPath, e).getFormattedText(true));
		}		
	}
	
	private final NormalizationMap normMap;
	/**
	 * Staging area reused by every array and CharSequence append; its length is the bufSize passed
	 * in.
	 */
	private final char[] buffer;
	
	MapNormalizer(NormType type) {	
		this(type, null);
	}
	
	MapNormalizer(NormType type, Writer writer) {
		this(type, writer, DEFAULT_BUFFER_SIZE);
	}
	
	MapNormalizer(NormType type, Writer writer, int bufSize) {
	
		super(writer);
		
		// Selects one of the shared static tables; the instance never loads or changes it.
		switch (type) {
			case TYPE1:
				this.normMap = normMapType1;
				break;
			case TYPE2:
				this.normMap = normMapType2;
				break;
			default:
				throw new IllegalArgumentException();	
		}
		
		this.buffer = new char[bufSize];
	}
		
	@Override
	public Normalizer append(char[] chars, int off, int len) throws IOException {
		
		char c;
		char[] map;
		int end = off + len;
		int curOff = 0;
		
		for (int j = off; j < end; j++) {

			// Writes out a full buffer before staging the next char. For example, with 16 slots,
			// the 17th plain char in a call first writes the 16 staged chars.
			if ((curOff + 1) > buffer.length) {
				this.writer.write(buffer, 0, curOff);
				curOff = 0;
			}

			c = chars[j];

			// Chars below the smallest rule key cannot match, so the table lookup is skipped.
			if (c < this.normMap.minCodePoint) {
				this.buffer[curOff++] = c;
			} else {
				map = this.normMap.match(c);
				if (map == null) {
					this.buffer[curOff++] = c;
				} else {
					// A mapping is staged whole, so the buffer is emptied first when the output
					// would not fit in the free slots. An empty mapping output drops the char.
					if ((curOff + map.length) > buffer.length) {
						this.writer.write(buffer, 0, curOff);
						curOff = 0;
					}
					for (int i = 0; i < map.length; i++) {
						buffer[curOff++] = map[i];
					}
				}
			}
		}
		// Writes the remainder so that no output stays staged between calls.
		if (curOff > 0) {
			this.writer.write(buffer, 0, curOff);
			curOff = 0;
		}

		return this;
	}
		
	@Override
	public Appendable append(CharSequence csq, int start, int end) throws IOException {
		
		char c;
		char[] map;
		int curOff = 0;
		
		for (int j = start; j < end; j++) {

			if ((curOff + 1) > buffer.length) {
				this.writer.write(buffer, 0, curOff);
				curOff = 0;
			}

			c = csq.charAt(j);

			if (c < this.normMap.minCodePoint) {
				this.buffer[curOff++] = c;
			} else {
				map = this.normMap.match(c);
				if (map == null) {
					this.buffer[curOff++] = c;
				} else {
					if ((curOff + map.length) > buffer.length) {
						this.writer.write(buffer, 0, curOff);
						curOff = 0;
					}
					for (int i = 0; i < map.length; i++) {
						buffer[curOff++] = map[i];
					}
				}
			}
		}
		if (curOff > 0) {
			this.writer.write(buffer, 0, curOff);
			curOff = 0;
		}

		return this;
	}
	
	@Override
	public Appendable append(char c) throws IOException  {
		
		char[] map;
		
		if (c < this.normMap.minCodePoint) {
			// Writes directly and leaves the staging buffer untouched.
			this.writer.append(c);
		} else {
			map = this.normMap.match(c);
			if (map == null) {
				this.writer.append(c);
			} else {
				for (int i = 0; i < map.length; i++) {
					this.writer.append(map[i]);
				}
			}
		}
		
		return this;
	}

}
