package com.ibm.es.nuvo.normalizer.unicode;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.Normalizer2;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the Unicode normalization data file (src/main/resources/.../unicode/norm.dat) from the
 * normalization data of ICU4J: combining classes, one-level canonical and compatibility
 * decompositions, primary compositions and the lowest code point each form may change. Hangul
 * syllables are left out (the normalizer computes them).
 * <p>
 * Not a test; run by hand when the Unicode version changes:
 * <code>java -cp &lt;test classpath&gt; com.ibm.es.nuvo.normalizer.unicode.NormDataGenerator &lt;norm.dat&gt;</code>
 */
public class NormDataGenerator {

	public static void main(String[] args) throws Exception {
		Normalizer2 nfd = Normalizer2.getNFDInstance();
		Normalizer2 nfkd = Normalizer2.getNFKDInstance();
		Normalizer2 nfc = Normalizer2.getNFCInstance();
		Normalizer2 nfkc = Normalizer2.getNFKCInstance();
		// The data is tagged with the major Unicode version of the ICU in use.
		NormalizationData data = new NormalizationData(UCharacter.getUnicodeVersion().getMajor());
		for (int cp = 0; cp <= 0x10ffff; cp++) {
			// The surrogate range is not characters, and Hangul syllables are computed by the
			// normalizer.
			if ((cp >= 0xd800 && cp <= 0xdfff) || (cp >= 0xac00 && cp <= 0xd7a3)) {
				continue;
			}
			String s = new String(Character.toChars(cp));
			byte flags = 0;
			flags |= check(nfc, s, QuickCheck.NFC_NO, QuickCheck.NFC_MAYBE);
			flags |= check(nfkc, s, QuickCheck.NFKC_NO, QuickCheck.NFKC_MAYBE);
			// NFD and NFKD never answer MAYBE, so there is no flag for it.
			flags |= check(nfd, s, QuickCheck.NFD_NO, (byte) 0);
			flags |= check(nfkd, s, QuickCheck.NFKD_NO, (byte) 0);
			int cc = UCharacter.getCombiningClass(cp);
			String canonical = nfd.getRawDecomposition(cp);
			// At most one mapping is stored per code point. The compatibility one is looked up
			// only when no canonical one exists, and the flag records which one was stored.
			String compatibility = (canonical == null) ? nfkd.getRawDecomposition(cp) : null;
			// A code point with nothing to store is skipped.
			if (cc == 0 && canonical == null && compatibility == null && flags == 0) {
				continue;
			}
			String mapping = (canonical != null) ? canonical : compatibility;
			int[] decomposition = (mapping == null) ? null : mapping.codePoints().toArray();
			data.setUCD(cp, (short) cc, decomposition, compatibility != null);
			if (flags != 0) {
				data.setQuickCheckFlags(cp, cp, flags);
			}
			if (canonical != null) {
				// Only a two-part canonical decomposition that NFC composes back is a primary
				// composition, as with U+00E9 from e and U+0301. Singletons such as U+212B, and
				// excluded pairs, are marked as composition exclusions.
				if (decomposition.length == 2 && nfc.composePair(decomposition[0], decomposition[1]) == cp) {
					data.putComposition(decomposition[0], decomposition[1], cp);
				} else {
					data.setCompositionExclusion(cp, cp, true);
				}
			}
		}
		OutputStream out = new FileOutputStream(args[0]);
		try {
			data.save(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Maps the quick-check answer to the given flag of the form. An answer of YES maps to 0.
	 */
	private static byte check(Normalizer2 form, String s, byte no, byte maybe) {
		Normalizer.QuickCheckResult result = form.quickCheck(s);
		return (result == Normalizer.NO) ? no : (result == Normalizer.MAYBE) ? maybe : 0;
	}
}
