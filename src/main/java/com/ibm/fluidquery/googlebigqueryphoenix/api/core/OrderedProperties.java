/*
 * Parses a properties-format resource, decoded as UTF-8, into an insertion-ordered string map that
 * accepts changes only while the constructor is loading. The constructor sets the loading flag,
 * runs load and then clears it. Each overridden mutator checks that flag and throws
 * RuntimeException once it is false. load pulls logical lines from the nested LineReader, splits
 * each line into key and value, and unescapes both through the shared buffer field. The typed
 * getters return a caller-supplied default when a key is absent.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.PropertiesResource;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OrderedProperties extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = -7961726062232266818L;

	/**
	 * True only while the constructor runs load; it gates every overridden mutator, so the map is
	 * filled once and then frozen.
	 */
	private boolean loading = false;
	/**
	 * Scratch array shared by all unescape calls; it is reallocated only when a region is longer
	 * than it.
	 */
	private char[] buffer = null;

	public OrderedProperties(PropertiesResource r) throws ConversionException, IOException, PrivilegedActionException {

		loading = true;
		load(new InputStreamReader(r.openResourceStream(), TextUtils.UTF8));
		loading = false;
	}

	/**
	 * Tests with containsKey rather than for null; load always stores non-null strings, so a
	 * present key never yields b.
	 */
	public String getProperty( String a, String b )
	{
		if ( containsKey(a) ) {
			return get(a);
		}else{
			return b;
		}
	}

	public Boolean getBoolean( String a, Boolean b )
	{
		String str = get(a);
		if ( str == null ) {
			return b;
		}else{
			// A present value is decided by StringUtils.isTrueValue and never falls back to b.
			return StringUtils.isTrueValue(str);
		}
	}

        public Integer getInteger( String a, Integer b )
        {
	       String str = get(a);
	       // A value that is not a plain decimal int, such as "12a" or "3000000000", raises
	       // NumberFormatException, and b is returned instead.
	       try {
		 if ( str == null ) {
			return b;
		 }else{
			return Integer.parseInt(str);
		 }
               }catch(NumberFormatException nfe2){
                 return b;
               }
        }


	// comment, blank, '=',':', ' ', '\f', '\n', '\r', "\\u", '\\'

	public synchronized void load(Reader reader) throws IOException {

		LineReader lr = new LineReader(reader);
		int readRow;
		while ((readRow = lr.readLine()) >= 0) {
		    int terminal = 0;
		    int keyStart = 0;
		    int keyLimit = readRow;
		    boolean hasSep = false;
		    boolean prevSlash = false;
		    // Finds the first '=', ':' or whitespace that is not escaped; keyStart ends as the key
		    // length and keyLimit just past the separator. A backslash toggles prevSlash, so a
		    // backslash before '=' keeps the '=' in the key.
		    while (keyStart < readRow) {
			char ch = lr.getLineBuffer()[keyStart];
			if ((ch == '=' || ch == ':') && !prevSlash) {
			    keyLimit = keyStart + 1;
			    hasSep = true;
			    break;
			} else if ((ch == ' ' || ch == '\t' || ch == '\f')
				   && !prevSlash) {
			    keyLimit = keyStart + 1;
			    break;
			}
			if (ch == '\\') {
			    prevSlash = !prevSlash;
			} else {
			    prevSlash = false;
			}
			keyStart++;
		    }
		    // Skips whitespace after the key and takes in one '=' or ':' if no separator has been
		    // seen yet. For "k  = v", the first loop stops at index 1 with no separator, this loop
		    // passes the spaces and '=', and the value starts at 'v'.
		    while (keyLimit < readRow) {
			char ch = lr.getLineBuffer()[keyLimit];
			if (ch != ' ' && ch != '\t' && ch != '\f') {
			    if (!hasSep && (ch == '=' || ch == ':')) {
				hasSep = true;
			    } else {
				break;
			    }
			}
			keyLimit++;
		    }
		    try {

			// The key spans [0, keyStart) and the value spans [keyLimit, readRow). A duplicate key
			// overwrites the earlier value but keeps its first position in the LinkedHashMap.
			putString(unescape(lr.getLineBuffer(), 0, keyStart),
				  unescape(lr.getLineBuffer(), keyLimit, readRow - keyLimit)
				 );
		    } catch (IllegalArgumentException e) {
			throw new IOException(e);
		    }
		}
	  }

	/**
	 * Unescape by copying the specified Region to the buffer.
	 *
	 * @param r region to be unescaped
	 * @param rOffs offset of that region
	 * @return the unescaped String
	 */
	private String unescape(char[] r, int rOffs, int rLen) {

		// Allocating twice the needed length lets later, shorter regions reuse the array; if rLen
		// * 2 overflows to a negative value, Integer.MAX_VALUE is used.
		if (buffer == null || buffer.length < rLen)
		    buffer = new char[rLen * 2 < 0 ? Integer.MAX_VALUE : rLen * 2];

		int t = 0;
		// rLen becomes the exclusive end index of the region.
		rLen += rOffs;
		while (rOffs < rLen) {
		    char c = r[rOffs++];
		    if (c != '\\')
			buffer[t++] = c;
		    else {
			c = r[rOffs++];
			switch (c) {
			case 't':
			    buffer[t++] = '\t';
			    break;
			case 'n':
			    buffer[t++] = '\n';
			    break;
			case 'f':
			    buffer[t++] = '\f';
			    break;
			case 'r':
			    buffer[t++] = '\r';
			    break;
			// Exactly four hex digits follow, in either case; digits 1, 2, a, F give v = 0x12AF.
			// Any other character throws.
			case 'u':
			    int v = 0;
			    for (int i = 0; i < 4; i++) {
				c = r[rOffs++];
				switch (c) {
				    case '0':  case '1':  case '2':  case '3':  case '4':
				    case '5':  case '6':  case '7':  case '8':  case '9':
				       v = (v << 4) + c - '0';
				       break;
				    case 'A':  case 'B':  case 'C':  case 'D':  case 'E':
				    case 'F':
				       v = (v << 4) + 10 + c - 'A';
				       break;
				    case 'a':  case 'b':  case 'c':  case 'd':  case 'e':
				    case 'f':
				       v = (v << 4) + 10 + c - 'a';
				       break;
				    default:
				      throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
				}
			    }
			    buffer[t++] = (char) v;
			    break;
			default:
			    // Any other escaped character stands for itself, so a backslash before '=', ':' or
			    // another backslash yields that character.
			    buffer[t++] = c;
			}
		    }
		}

		return new String(buffer, 0, t);
	}

	@Override
	public void clear() {
		if ( loading ) {
			super.clear();
		}else{
			throw new RuntimeException("OrderedProperties.clear() not allowed; object is immutable");
		}
	}

	/**
	 * LinkedHashMap calls this after an insertion; during loading the default is used, which never
	 * evicts.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
		if ( loading ) {
			return super.removeEldestEntry(eldest);
		}else{
			throw new RuntimeException("OrderedProperties.removeEldestEntry(Entry<String,String> eldest) not allowed; object is immutable");
		}
	}

	/**
	 * The single gate for writes: put delegates here and load calls it directly.
	 */
	public String putString(String key, String value) {
		if ( loading ) {
			return super.put(key,value);
		}else{
			throw new RuntimeException("OrderedProperties.put(String key,String value) not allowed; object is immutable");
		}
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		if ( loading ) {
			super.putAll(m);
		}else{
			throw new RuntimeException("OrderedProperties.putAll(Map<? extends String,? extends String> m) not allowed; object is immutable");
		}
	}

	public String removeKey(Object key) {
		if ( loading ) {
			return super.remove(key);
		}else{
			throw new RuntimeException("OrderedProperties.remove(Object key) not allowed; object is immutable");
		}
	}

	@Override
	public String remove(Object key) {
		return removeKey(key);
	}

	@Override
	public String put(String key,String value) {
		return putString(key,value);
	}

	/**
	 * Splits the reader into logical lines. It strips leading whitespace, drops blank lines and
	 * comment lines (first character '#' or '!'), and joins lines that end in an odd run of
	 * backslashes. Each line is left in lineBuffer and is valid up to the length readLine returns.
	 */
	private static class LineReader
	{
	    LineReader(Reader r) {
		this.reader_ = r;
	    }

	    char[] getLineBuffer() {
		return lineBuffer;
	    }

	    int readLine() throws IOException {
		boolean appendedLineBegin = false;
		int precedingBackslash = 0;
		boolean skipWhiteSpace = true;
		boolean isCommentLine = false;
		boolean cr = false;
		boolean skipLF = false;
		boolean skipBlanks = true;
		int off = 0;

		while (true) {
		    if (bufferPos >= bufferLength) {
			bufferLength = reader_.read(readBuffer);
			bufferPos = 0;
			if (bufferLength <= 0) {
			    // At end of input, an empty or comment line means no more lines; otherwise the
			    // last line, which has no terminator, is returned.
			    if (off == 0 || isCommentLine) {
				return -1;
			    }
			    return off;
			}
		    }

		    char c = readBuffer[bufferPos++];
		    int i = c;
		    // After a continuation that ended in '\r', a following '\n' belongs to the same break
		    // and is skipped.
		    if (skipLF) {
			skipLF = false;
			if (i == '\n') {
			    continue;
			}
		    }
		    if (skipWhiteSpace) {
			if (i == ' ' || i == '\t' || i == '\f') {
			    continue;
                        } else if (!appendedLineBegin && (i == '\r' || i == '\n')) {
			    continue;
			}
			skipWhiteSpace = false;
			appendedLineBegin = false;
		    }
		    // Only the first non-whitespace character of a logical line can start a comment;
		    // skipBlanks is not reset on continuation, so a '#' on a continued line is data.
		    if (skipBlanks) {
			skipBlanks = false;
			if (i == '#' || i == '!') {
			    isCommentLine = true;
			    continue;
			}
		    }
		    if (i != '\n' && i != '\r') {
			lineBuffer[off++] = c;
                        if (off == lineBuffer.length) {
			    int newLength = lineBuffer.length * 2;
			    if (newLength < 0) {
				newLength = Integer.MAX_VALUE;
                            }
			    char[] buf = new char[newLength];
			    System.arraycopy(lineBuffer, 0, buf, 0, lineBuffer.length);
			    lineBuffer = buf;
			}

			if (c == '\\') {
                            // Tracks the parity of the trailing backslash run: two backslashes
                            // before the break give 0, a literal backslash; three give 1, a
                            // continuation.
                            precedingBackslash = (precedingBackslash == 0) ? 1 : 0;
			} else {
			    precedingBackslash = 0;
                        }
                        continue;
		    }

		    if (!isCommentLine && off != 0) {
			// Refills the buffer before deciding; if input ends right after the break, the line is
			// returned as it stands.
			if (bufferPos >= bufferLength) {
			    bufferLength = reader_.read(readBuffer);
			    bufferPos = 0;
			    if (bufferLength <= 0) {
				return off;
			    }

                        }
			if (precedingBackslash != 0) {
			    // Drops the continuation backslash and resumes, skipping the next line's leading
			    // whitespace.
			    off -= 1;
			    skipWhiteSpace = true;
			    appendedLineBegin = true;
			    precedingBackslash = 0;
			    skipLF = c == '\r';
			    continue;
			}

			return off;
                    }
		   // A comment or empty line has ended; the state is reset and the next physical line is
		   // read.
		   isCommentLine = false;
		   skipBlanks = true;
		   skipWhiteSpace = true;
		   off = 0;
                }
            }

	    Reader reader_;
	    char[] readBuffer = new char[8192];
	    char[] lineBuffer = new char[1024];
	    int bufferLength = 0;
	    int bufferPos = 0;
	}
}
