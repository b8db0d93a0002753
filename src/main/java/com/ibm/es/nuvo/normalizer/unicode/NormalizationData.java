package com.ibm.es.nuvo.normalizer.unicode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * This class represents the Unicode Normalization Data: combining classes,
 * decompositions and compositions of code points, plus the helper
 * functions used while normalizing.
 */
class NormalizationData {

/**
 * Algorithmic Hangul constants. A syllable index s splits as L = s / J_N_COUNT, V = (s %
 * J_N_COUNT) / J_T_COUNT, T = s % J_T_COUNT, with T == 0 meaning no trailing jamo; J_N_COUNT is
 * 588 and S_COUNT is 11172.
 */
private static final class Hangul {

        // Hangul
        /** Starting codepoint of Hangul syllables */
        private static final int S_BASE = 0xAC00;

        /**
         * Starting codepoint of Hangul Leading Jamo
         */
        private static final int J_L_BASE = 0x1100;

        /**
         * Starting codepoint of Hangul Vowel Jamo
         */
        private static final int J_V_BASE = 0x1161;

        /**
         * Starting codepoint of Hangul Trailing Jamo
         */
        private static final int J_T_BASE = 0x11A7;

        /** Number of Hangul Leading Jamo */
        private static final int J_L_COUNT = 19;

        /** Number of Hangul Vowel Jamo */
        private static final int J_V_COUNT = 21;

        /** Number of Hangul Trailing Jamo + 1 */
        private static final int J_T_COUNT = 28;

        /** Number of Hangul Syllables for each Leading Jamo */
        private static final int J_N_COUNT = J_V_COUNT * J_T_COUNT;

        /** Total number of Hangul Syllables	 */
        private static final int S_COUNT = J_L_COUNT * J_N_COUNT;
}
private long version;
	// Map of code points to CodePoints
	private CodePointMap codepoints;
	private CompositionMap compositions;
	// Lowest code points carrying quick check flags for each form
	int minCP4NFC = 0xFFFF;
	int minCP4NFKC = 0xFFFF;
	int minCP4NFD = 0xFFFF;
	int minCP4NFKD = 0xFFFF;

	NormalizationData(long version) {
		this.version = version;
		codepoints = new CodePointMap();
		compositions = new CompositionMap();
	}

	long getVersion() {
		return version;
	}

	CodePoint get(int codepoint) {
		return codepoints.get(codepoint);
	}

	/**
	 * Returns the existing entry or creates and stores an empty one, so every setter below can
	 * write fields without a null check.
	 */
	CodePoint safeGet(int codepoint) {
		CodePoint cp = get(codepoint);
		if (cp != null) {
			return cp;
		}

		cp = new CodePoint(codepoint);
		codepoints.put(codepoint, cp);

		return cp;
	}

	short getCCC(int codepoint) {
		CodePoint cp = codepoints.get(codepoint);
		return ( cp != null ) ? cp.canonicalCombiningClass : (short)0;
	}

	/**
	 * Compose two code points by applying the corresponding code point
	 * composition, if available.
	 * <p>
	 * If no composition is available, -1 shall be returned.
	 *
	 * @param first the first code point
	 * @param second the second code point
	 * @return the composed code point or -1 if not available.
	 */
	int getComposition(int first, int second) {

		// Values outside the Unicode range never compose; this also keeps the -1 "no poll result"
		// marker from reaching the map.
		if (first < 0 || first > 0x10ffff ||
				second < 0 || second > 0x10ffff )
			return -1;

		// The explicit table is checked before the Hangul rules, so a table entry wins over the
		// algorithmic result.
		int composition = compositions.get( first, second );
		if (composition != -1) {
			return composition;
		}

		// Algorithmic Hangul composition

		// first two sequential jamos can be turned to LV if:
		// 0 <= first - 0x1100 < 19; 0 <= second - 0x1161 < 21
		int l = first - Hangul.J_L_BASE;
		// L + V example: 0x1100 + 0x1161 gives l=0, v=0, so the result is 0xAC00.
		if (0 <= l && l < Hangul.J_L_COUNT) { // -> LV
			int v = second - Hangul.J_V_BASE;
			if (0 <= v && v < Hangul.J_V_COUNT) // -> LV
				return Hangul.S_BASE + (l * Hangul.J_V_COUNT + v) * Hangul.J_T_COUNT;
		}

		// Hangul syllable XY that can be turned to XYZ if:
		// 0 <= first - 0xAC00, % 28 == 0, 0 <= second - 0x11A7 < 28
		int s = first - Hangul.S_BASE;
		// Only LV syllables (no trailing jamo yet, s % 28 == 0) may take a T. t == 0 is the base
		// 0x11A7 itself and returns first unchanged.
		if (0 <= s && s < Hangul.S_COUNT && s % Hangul.J_T_COUNT == 0) {
			int t = second - Hangul.J_T_BASE;
			if (0 <= t && t < Hangul.J_T_COUNT) { // -> LVT | LV
				return first + t; // LV + T, second is T | >=0
			}
		}

		return -1;
	}

	/**
	 * Append the decomposition, obeying to the
	 * CCC values asserted by the CodePoint.
	 *
	 * @param codepoint the code point value
	 * @param cp the CodePoint data, or null if there is none
	 * @param buffer target ring buffer
	 * @param canonical true to skip compatibility decompositions
	 */
	void appendDecomposition( int codepoint, CodePoint cp, CodePointSink buffer, boolean canonical ) {

		short cc = 0;
		if (cp != null) {
			cc = cp.canonicalCombiningClass;
			// With canonical set, a compatibility mapping is ignored and the code point falls
			// through to be emitted as itself with its own class.
			if (canonical && cp.compatibility) {
				// ignores if it its compatibility decomposition
				// the expected decomposition is to itself
			} else {
				int[] map = cp.decomposition;
				if (map != null && map.length > 0) {
					for ( int i = 0; i < map.length; i++ ) {
						int c = map[i];
						// Recurses so nested decompositions are fully expanded; each piece carries
						// the class stored for it, not the class of the parent.
						appendDecomposition( c, get(c), buffer, canonical );
					}
					return;
				}
			}
		}

		// Algorithmic Hangul decomposition
		int s = codepoint - Hangul.S_BASE;
		// Example: 0xAC01 gives s=1, so L=0x1100, V=0x1161, T=0x11A8.
		if ( s < 0 || s >= Hangul.S_COUNT ) {
			// Not a Hangul syllable
			buffer.add( codepoint, cc );
			return;
		}
		int l = Hangul.J_L_BASE + s / Hangul.J_N_COUNT;
		int v = Hangul.J_V_BASE + s % Hangul.J_N_COUNT / Hangul.J_T_COUNT;
		int t = Hangul.J_T_BASE + s % Hangul.J_T_COUNT;

		buffer.add( l, (short)0 );
		buffer.add( v, (short)0 );
		// A T index of 0 means an LV syllable, so only two jamo are added.
		if ( t != Hangul.J_T_BASE ) {
			buffer.add( t, (short)0 );
		}
	}

	void putComposition (int first, int second, int codepoint) {
		compositions.put(first, second, codepoint);
	}

	/**
	 * Sets the data of a code point, creating its entry if needed.
	 *
	 * @param codepoint the code point value
	 * @param cc the canonical combining class
	 * @param dec the decomposition
	 * @param compat true if the decomposition is a compatibility one
	 * @return the updated CodePoint
	 */
	CodePoint setUCD(int codepoint, short cc, int[] dec, boolean compat) {
		CodePoint cp = safeGet( codepoint );
		cp.canonicalCombiningClass = cc;
		cp.decomposition = dec;
		cp.compatibility = compat;
		return cp;
	}

	/**
	 * Flags are OR-ed, so ranges may be applied several times or overlap. Each minCP4* keeps the
	 * lowest code point flagged for that form.
	 */
	void setQuickCheckFlags( int startCP, int endCP, byte flags ) {
		for ( int cp = startCP; cp <= endCP; cp++ ) {
			CodePoint o = safeGet(cp);
			o.quickCheckFlags |= flags;
			if ((flags & QuickCheck.MASK_NFC) != 0 && cp < minCP4NFC) {
				minCP4NFC = cp;
			}
			if ((flags & QuickCheck.MASK_NFKC) != 0 && cp < minCP4NFKC) {
				minCP4NFKC = cp;
			}
			if ((flags & QuickCheck.MASK_NFD) != 0 && cp < minCP4NFD) {
				minCP4NFD = cp;
			}
			if ((flags & QuickCheck.MASK_NFKD) != 0 && cp < minCP4NFKD) {
				minCP4NFKD = cp;
			}
		}
	}

	void setCompositionExclusion( int startCP, int endCP, boolean excluded ) {
		for ( int cp = startCP; cp <= endCP; cp++ ){
			safeGet(cp).excluded = excluded;
		}
	}

	void setExpandsOnFlags( int startCP, int endCP, byte flags ) {
		for ( int cp = startCP; cp <= endCP; cp++ ) {
			CodePoint o = safeGet(cp);
			o.expandsOnFlags |= flags;
		}
	}

	/**
	 * Saves the Normalization Data to a stream.
	 * @param out the target stream
	 * @throws IOException
	 */
	void save(OutputStream out) throws IOException {
		// The stream layout must match load field for field: header, code point records, then
		// composition records, all deflated.
		DeflaterOutputStream gout = new DeflaterOutputStream(out,
				new Deflater(Deflater.DEFAULT_COMPRESSION));
		DataOutputStream dout = new DataOutputStream(gout);
		int size;
		dout.writeLong(version);
		dout.writeInt(minCP4NFC);
		dout.writeInt(minCP4NFKC);
		dout.writeInt(minCP4NFD);
		dout.writeInt(minCP4NFKD);
		// Write codepoints data
		size = codepoints.size();
		dout.writeInt(size);
		CodePointMap.CodePointIterator cps = codepoints.values();
		while (cps.hasNext()) {
			CodePoint cp = cps.next();
			dout.writeInt(cp.code);
			dout.writeShort(cp.canonicalCombiningClass);
			if (cp.decomposition == null || cp.decomposition.length == 0) {
				dout.writeInt(0);
			} else {
				dout.writeInt(cp.decomposition.length);
				for (int j = 0; j < cp.decomposition.length; j++)
				dout.writeInt(cp.decomposition[j]);
			}
			// Bit 0 holds compatibility and bit 1 holds excluded. quickCheckFlags and
			// expandsOnFlags are not written, so after load only the minCP4* values carry quick
			// check information.
			byte b = (byte) (cp.compatibility ? 1 : 0);
			b |= (cp.excluded ? 2 : 0);
			dout.writeByte(b);
		}
		// Write the composition codepoints data. Each key is a long
		// with the first codepoint value on the most significant 32 bits,
		// and the second codepoint value on the least significant 32 bits.

		size = compositions.size();
		dout.writeInt(size);
		CompositionMap.MapIterator comps = compositions.maps();
		while ( comps.next() ) {
			long pair = comps.getFirst();
			// Example: first 0x41 and second 0x301 give the key 0x0000004100000301.
			pair = pair << 32;
			pair |= comps.getSecond();
			int comp = comps.getComposition();
			dout.writeLong(pair);
			dout.writeInt(comp);
		}
		dout.flush();
		// finish writes the trailing deflate data without closing out; the caller still owns and
		// closes the stream.
		gout.finish();
	}

	/**
	 * Loads Normalization Data from a stream.
	 * @param in the source stream
	 * @throws IOException
	 */
	void load(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(new InflaterInputStream(in));
		int size;
		version = din.readLong();
		minCP4NFC = din.readInt();
		minCP4NFKC = din.readInt();
		minCP4NFD = din.readInt();
		minCP4NFKD = din.readInt();

		size = din.readInt();
		codepoints = new CodePointMap();
		for (int i = 0; i < size; i++) {
			CodePoint cp = new CodePoint(din.readInt());
			cp.canonicalCombiningClass = din.readShort();
			int l = din.readInt();
			// A length of 0 is restored as a null decomposition, as save writes null and empty the
			// same way.
			if (l == 0)
				cp.decomposition = null;
			else {
				cp.decomposition = new int[l];
				for (int j = 0; j < cp.decomposition.length; j++)
					cp.decomposition[j] = din.readInt();
			}
			byte b = din.readByte();
			cp.compatibility = ((b & 1) != 0);
			cp.excluded = ((b & 2) != 0);
			codepoints.put(Integer.valueOf(cp.code), cp);
		}

		size = din.readInt();
		compositions = new CompositionMap();
		for (int i = 0; i < size; i++) {
			Long pair = din.readLong();
			Integer comp = din.readInt();
			// The unsigned shift recovers the upper 32 bits; intValue truncates to the lower 32
			// bits for second.
			int first = new Long(pair >>> 32).intValue();
			int second = pair.intValue();
			compositions.put(first, second, comp);
		}

	}

}
