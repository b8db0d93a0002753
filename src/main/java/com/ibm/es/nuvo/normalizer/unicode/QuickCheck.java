package com.ibm.es.nuvo.normalizer.unicode;

/**
 * Quick check flag bits of code points for the Unicode normalization forms.
 */
final class QuickCheck {
	/** The code point is a Quick Check No for NFC */
	final static byte NFC_NO  =  0x01;
	/** The code point is a Quick Check No for NFKC */
	final static byte NFKC_NO =  0x02;
	/** The code point is a Quick Check No for NFD */
	final static byte NFD_NO  =  0x04;
	/** The code point is a Quick Check No for NFKD */
	final static byte NFKD_NO =  0x08;
	/** The code point is a Quick Check Maybe for NFC */
	final static byte NFC_MAYBE  =  0x10;
	/** The code point is a Quick Check Maybe for NFKC */
	final static byte NFKC_MAYBE =  0x20;

	/**
	 * The code point is not a Quick Yes for NFC if any of these
	 * flags is high
	 */
	final static byte MASK_NFC = NFC_NO | NFC_MAYBE;
	/**
	 * The code point is not a Quick Yes for NFKC if any of these
	 * flags is high
	 */
	final static byte MASK_NFKC = NFKC_NO | NFKC_MAYBE;
	/** The code point is not a Quick Yes for NFD if this flag is high */
	final static byte MASK_NFD = NFD_NO;
	/** The code point is not a Quick Yes for NFKD if this flag is high */
	final static byte MASK_NFKD = NFKD_NO;

	/**
	 * The code point is a Quick No for some form if any of these
	 * flags is high
	 */
	final static byte MASK_NO = NFC_NO | NFKC_NO | NFD_NO | NFKD_NO;

	/** The code point would be a Quick Maybe for NFC or NFKC */
	final static byte MASK_MAYBE = NFC_MAYBE | NFKC_MAYBE;


}
