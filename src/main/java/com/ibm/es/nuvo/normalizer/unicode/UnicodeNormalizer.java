package com.ibm.es.nuvo.normalizer.unicode;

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
 * A Unicode Normalizer for the NFC, NFKC, NFD and NFKD forms.
 *
 * A high surrogate at the end of an appended input is kept until
 * the next char arrives, so that surrogate pairs split across
 * appends are combined into one code point.
 */
public class UnicodeNormalizer extends Normalizer {

	private static String s_className = UnicodeNormalizer.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private static final int DEFAULT_BUFFER_SIZE = 64;

	/**
	 * Marker value of <code>lastChar</code> meaning that no high surrogate
	 * is waiting for its low surrogate.
	 */
	final private static char IN_BMP = 0xFFFF;
	/**
	 * Data file name: tried first in the working directory unless the system property below names
	 * another path, then loaded as a class resource.
	 */
	private static final String NORM_DATA_FILE="norm.dat";
	private static final String KEY_NORM_DATA_FILE="whitney.normalizer.unicode";
	// ---------------------------------------------------------------

	/** The normalization data, shared across instances */
	private static NormalizationData normData = new NormalizationData(0L);

	//-----------------------------------------------------------------------------------------
	// Code point temporary data stores
	//-----------------------------------------------------------------------------------------
	/** Normalization code points temporary processor ring buffer.	 */
	private CodePointSink buffer = new CodePointSink();
	/**
	 * The normalizer temporary result buffer, before it directs the result to
	 * its writer. When composing, its first element is the current starter
	 * that following code points may still be composed with.
	 */
	private IntBuffer store = new IntBuffer();
	/**
	 * Normalized resulting code points for input, which shall be put over the
	 * writer achieved on constructor
	 */
	private char[] results = new char[DEFAULT_BUFFER_SIZE];
	/** results buffer current state index */
	private int curoff = 0;

	/** Expectation to find compositions */
	private boolean composite;
	/** Expectation to find only Canonical Form Decompositions */
	private boolean canonical;
	/**
	 * A mark that can show that the last char was a high surrogate, in which
	 * case such a char was not appended to the buffer yet. Then a low
	 * surrogate can be appended to it for normalizing it properly.
	 */
	private char lastChar = IN_BMP;
	/** The last normalized canonical combining class */
	private short lastCC = 0x100;
	/** The minimal code point that would need to be normalized */
	private final int minCP;

	//-----------------------------------------------------------------------------------------

	static {
		try {
			// load from the file named by the system property (or norm.dat),
			// falling back to the bundled resource
			File normMapFile = new File( System.getProperty(KEY_NORM_DATA_FILE, NORM_DATA_FILE));
			InputStream in = null;
			if (normMapFile.exists() && normMapFile.isFile()) {
			    in = new FileInputStream(normMapFile);
			} else {
			    in = UnicodeNormalizer.class.getResourceAsStream(NORM_DATA_FILE);
			}
			// A missing file and resource is only logged, so construction still succeeds with
			// empty data.
			if (in != null) {
			    normData.load(in);
				in.close();
			} else {
			    s_logger.log(Level.SEVERE, new NormalizerConfigurationException(NORM_DATA_FILE).getFormattedText(true));
			}
		} catch (IOException e) {
		    s_logger.log(Level.SEVERE, new NormalizerConfigurationException(NORM_DATA_FILE, e).getFormattedText(true));
		}
	}

	UnicodeNormalizer(Form form) {
		this(form, null);
	}

	UnicodeNormalizer(Form form, Writer writer) {
		super(writer);
		// canonical chooses between canonical and compatibility decompositions; composite chooses
		// whether to recompose. minCP is read once, so the data must be loaded before
		// construction.
		switch (form) {
		case NFC:
			canonical = true;
			composite = true;
			minCP = normData.minCP4NFC;
			break;
		case NFKC:
			canonical = false;
			composite = true;
			minCP = normData.minCP4NFKC;
			break;
		case NFD:
			canonical = true;
			composite = false;
			minCP = normData.minCP4NFD;
			break;
		case NFKD:
			canonical = false;
			composite = false;
			minCP = normData.minCP4NFKD;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Flushes the buffer outputting it for the target after normalizing its
	 * current content.
	 *
	 * @param stream true if all pending results shall be written to the underlying writer, or false otherwise.
	 * @throws IOException if any error occurred due the the access of the target stream.
	 */
	@Override
	public void flush(boolean stream) throws IOException {
		// Skipped when nothing is pending, so a forced flush on an empty normalizer writes
		// nothing.
		if (this.buffer.remain() > 0 || this.store.length() > 0) {
			this.normalizeBuffer(stream);
		}
	}


	/**
	 * Normalizes the current content of the ring buffer, and appends its normalized characters to the
	 * underlying <code>Appendable</code> .
	 *
	 * @param force - true to force content flush on the <code>Appendable</code> .
	 * @throws IOException if any error may occur while reading the input or writing the output.
	 */
	private void normalizeBuffer (boolean force) throws IOException {

		if (this.composite) {
			int starter;

			// If we had something on the store before appending this, then its first
			// point isn't final yet and may be composed, so keep working with it as starter
			if (this.store.length() > 0) {
				// A starter kept from an earlier call may still absorb marks that arrive now, so
				// it is reused rather than written.
				starter = this.store.intAt(0);
			} else {
				// combining class of the new starter
				lastCC = buffer.nextCC();
				// else go for the next available starter
				starter = buffer.poll();
				store.append(starter);
			}

			short cc = buffer.nextCC();
			int cp;
			while ((cp = buffer.poll()) != -1) {
				// get the composition. The composition will also work with Algorithmic
				// Hangul combinations.
				int composition = normData.getComposition(starter, cp);
				// Composition needs the mark to be unblocked: either the last appended class is
				// lower than its own, or only starters lie between them.
				if (composition != -1 && (lastCC < cc || lastCC == 0)) {
					starter = composition;
					store.setIntAt(0, starter);
				} else {
					if (cc == 0) {
						// Flush anything before a raw particle (starter)
						flushStoreToWriter(force);
						starter = cp;
					}

					// Track the combining class of the last appended code point
					this.lastCC = cc;
					store.append(cp);
				}
				cc = buffer.nextCC();
			}
			// lastCC keeps the class of the last stored code point, so blocking checks carry over
			// into the next call.
		} else {
			int cp;
			while ((cp = buffer.poll()) != -1) {
				store.append(cp);
				// In decomposed forms the store is written out whenever the next code point is a
				// starter, which keeps mark runs together.
				if (buffer.nextCC() == 0) {
					flushStoreToWriter(force);
				}
			}
		}

		if (force && this.store.length() > 0) {
			flushStoreToWriter(force);
		}
	}

	/**
	 * Flushes the current <code>store</code> to the underlying <code>Appendable</code> .
	 *
	 * @throws IOException if any error occurs at target-side stream.
	 */
	private void flushStoreToWriter (boolean force) throws IOException {

		int len = store.length();
		for (int i = 0; i < len; i++) {

			// Write out the results buffer first when there is no room
			// left for two more chars (a surrogate pair).
			if (curoff + 2 > results.length ) {
				this.writer.write(results, 0, curoff);
				curoff = 0;
			}

			int cp = store.intAt(i);
			if (cp < 0x10000) {
				results[curoff++] = (char) cp;
			} else {
				cp -= 0x10000;
				// Example: 0x1F600 - 0x10000 = 0xF600, giving 0xD83D then 0xDE00.
				results[curoff++] = (char) (0xd800 + (cp >> 10));
				results[curoff++] = (char) (0xdc00 + (cp & 0x3ff));
			}
		}

		store.setLength(0);

		// Without force, output may stay in results across calls; reset discards it.
		if (force) {
			writer.write(results, 0, curoff);
			curoff = 0;
		}
	}

	/**
	 * Appends a char array to the buffer. Surrogate pairs which had the first
	 * char in the end of a previous array being appended will be correctly
	 * understood if the next array is started with its second char.
	 *
	 * @param chars the char array buffers to be appended.
	 * @param off the array offset to start append from.
	 * @param len the length of the buffered array to be appended.
	 */
	@Override
	public Normalizer append (char[] chars, int off, int len) throws IOException {
		// Skip normalization when no char can be affected by it
		int end = off + len;
		// A pending high surrogate forces the slow path so it can pair with the first char here.
		boolean needNorm = (lastChar != IN_BMP);
		if (!needNorm) {
			for (int i = off; i < end; i++) {
				char c = chars[i];
				// Only chars at or above minCP can change. Each is checked as one char, so a
				// surrogate half counts by its own value.
				if (c >= minCP) {
					needNorm = true;
					break;
				}
			}
			if (!needNorm) {
				// It won't need normalization, just flush and get out
				this.flush(true);
				this.writer.write(chars, off, len);
				return this;
			}
		}

		for (int i = off; i < end; i++) {
			char c = chars[i];

			int cp;
			if (lastChar == IN_BMP) {
				if (Character.isHighSurrogate(c)) {
					/* The search of a surrogate pair for the code point
					 * isn't complete, and it shouldn't be appended to the
					 * buffer, just set that information to be used on the
					 * next call. */
					lastChar = c;
					continue;
				}
				cp = (int) c;
			} else {
				// The following char is assumed to be a low surrogate; toCodePoint does not check
				// this.
				cp = Character.toCodePoint(lastChar, c);
				lastChar = IN_BMP;
			}

			this.appendCodePoint(cp);
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public Appendable append (CharSequence csq, int start, int end) throws IOException {
        // Skip normalization when no char can be affected by it
        boolean needNorm = (lastChar != IN_BMP);
        if (!needNorm) {
			for (int i = start; i < end; i++) {
            	char c = csq.charAt(i);
                if (c >= minCP) {
                    needNorm = true;
                    break;
                }
			}
            if (!needNorm) {
            	// It won't need normalization, just flush and get out
                this.flush(true);
            	this.writer.append(csq, start, end);
            	return this;
            }
        }

        for (int i = start; i < end; i++) {
        	char c = csq.charAt(i);

            int cp;
            if (lastChar == IN_BMP) {
                if (Character.isHighSurrogate(c)) {
                    /* The search of a surrogate pair for the code point
                     * isn't complete, and it shouldn't be appended to the
                     * buffer, just set that information to be used on the
                     * next call. */
                    lastChar = c;
                    continue;
                }
                cp = (int) c;
            } else {
                cp = Character.toCodePoint(lastChar, c);
                lastChar = IN_BMP;
            }

            this.appendCodePoint(cp);
        }

        return this;
    }

	/**
	 * Appends a char to the buffer. A high surrogate is kept until the
	 * next char arrives, so that the pair is appended as one code point.
	 *
	 * @param c the char to be appended.
     *
     * @throws IOException if any error occurs at target-side stream.
	 */
    @Override
    public Appendable append (char c) throws IOException {
        int cp;
        if (lastChar == IN_BMP) {
            if (Character.isHighSurrogate(c)) {
                /* The search of a surrogate pair for the code point
                 * isn't complete, and it shouldn't be appended to the
                 * buffer, just set that information to be used on the
                 * next call. */
                lastChar = c;
                return this;
            }
            cp = (int) c;
        } else {
            cp = Character.toCodePoint(lastChar, c);
            lastChar = IN_BMP;
        }

        this.appendCodePoint(cp);

        return this;
    }

	@Override
	public UnicodeNormalizer appendCodePoint (int cp) throws IOException
	{
		// Out-of-range values are rejected, so data lookups see only valid code points.
		if (cp >= 0 && cp <= 0x10ffff) {
			CodePoint codepoint = normData.get(cp);
			// A starter or unknown code point closes the current sequence, so pending code points
			// are normalized and written before it is added.
			if (codepoint == null ||
			    codepoint.canonicalCombiningClass == 0)
				// flush anything before a new raw particle (starter)
				this.flush(false);

			normData.appendDecomposition(cp, codepoint, buffer, this.canonical);
		} else {
			throw new IllegalArgumentException();
		}

		return this;
	}

	@Override
	public void reset() {
	    // Pending chars in results are dropped, not written.
	    this.store.setLength(0);
		this.buffer.reset();
		this.lastChar = IN_BMP;
		this.lastCC = 0x100;
		this.curoff = 0;
	}
}
