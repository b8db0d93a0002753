/*
 * Computes a 16-byte MD4 digest incrementally. update buffers any partial 64-byte block in the
 * MD4Context and runs transform on each full block; digest appends padding and the bit length,
 * then emits the state words. All methods share the context's state, bit count and buffer. create
 * returns an instance that is already reset, but digest alters the state without resetting it, so
 * call reset before hashing another message.
 */
package com.ibm.fluidquery.googlebigqueryutil.encrypt;

public class MD4 {
	private MD4Context context = null;

	/**
	 * Starts with the single 0x80 marker byte followed by zeros; digest copies a prefix of it, and
	 * copying from index 1 yields only zeros.
	 */
	public static final byte[] PADDING = new byte[] { -128, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	public static MD4 create() {
		return new MD4();
	}

	/**
	 * Clears the bit count and loads the fixed starting chaining values; the constructor calls it.
	 */
	public void reset() {
		this.context.bitCount[0] = this.context.bitCount[1] = 0;
		this.context.state[0] = 1732584193;
		this.context.state[1] = -271733879;
		this.context.state[2] = -1732584194;
		this.context.state[3] = 271733878;
	}

	public void update(byte[] buffer) {
		update(buffer, 0, buffer.length);
	}

	public void update(byte[] buffer, int offset, int length) {
		if (length == 0) {
			return;
		}
		// bitCount holds the message length in bits as a 64-bit little-endian pair; bits / 8 mod
		// 64 gives the fill of the pending block.
		int idx = this.context.bitCount[0] >>> 3 & 0x3F;
		// Adds the new length in bits to the low word. If the unsigned sum wrapped, it is now
		// smaller than the addend, so a carry goes to the high word; length >> 29 supplies the
		// bits of length * 8 that overflow 32 bits.
		this.context.bitCount[0] += (length << 3);
		if (this.context.bitCount[0] < length << 3) {
			this.context.bitCount[1] += 1;
		}
		this.context.bitCount[1] += (length >> 29);

		// Example: with 60 bytes pending and length 10, partLen is 4. Those 4 bytes complete the
		// block, which is transformed; the loop then hashes no further block because 4 + 63 >= 10,
		// and the remaining 6 bytes are stored at buffer index 0.
		int partLen = 64 - idx;
		int i = 0;
		if (length >= partLen) {
			System.arraycopy(buffer, offset, this.context.buffer, idx, partLen);

			transform(this.context.state, this.context.buffer, 0);
			// Full blocks are hashed straight from the caller's array without copying; i + 63 <
			// length keeps each block inside the input.
			for (i = partLen; i + 63 < length; i += 64) {
				transform(this.context.state, buffer, offset + i);
			}

			idx = 0;
		}

		System.arraycopy(buffer, offset + i, this.context.buffer, idx, length - i);
	}

	public byte[] updateAndDigest(byte[] buffer, int offset, int length) {
		update(buffer, offset, length);
		return digest();
	}

	public byte[] digest(byte[] buffer) {
		update(buffer);
		return digest();
	}

	public byte[] digest() {
		byte[] bits = null;
		int idx = this.context.bitCount[0] >>> 3 & 0x3F;
		// With fewer than 56 bytes pending, the 0x80 byte, the zeros and the 8-byte little-endian
		// bit count all fit in the current block, so one transform finishes.
		if (idx < 56) {
			System.arraycopy(PADDING, 0, this.context.buffer, idx, 56 - idx);
			this.context.buffer[56] = (byte) (this.context.bitCount[0] >> 0 & 0xFF);
			this.context.buffer[57] = (byte) (this.context.bitCount[0] >> 8 & 0xFF);
			this.context.buffer[58] = (byte) (this.context.bitCount[0] >> 16 & 0xFF);
			this.context.buffer[59] = (byte) (this.context.bitCount[0] >> 24 & 0xFF);
			this.context.buffer[60] = (byte) (this.context.bitCount[1] >> 0 & 0xFF);
			this.context.buffer[61] = (byte) (this.context.bitCount[1] >> 8 & 0xFF);
			this.context.buffer[62] = (byte) (this.context.bitCount[1] >> 16 & 0xFF);
			this.context.buffer[63] = (byte) (this.context.bitCount[1] >> 24 & 0xFF);

			transform(this.context.state, this.context.buffer, 0);
		} else {
			// At 56 or more pending bytes the length no longer fits. The block is padded to its
			// end and transformed, then a second block of 56 zeros plus the length is hashed; for
			// example, 60 pending bytes take 4 padding bytes and then a full extra block.
			System.arraycopy(PADDING, 0, this.context.buffer, idx, 64 - idx);

			transform(this.context.state, this.context.buffer, 0);
			System.arraycopy(PADDING, 1, this.context.buffer, 0, 56);
			this.context.buffer[56] = (byte) (this.context.bitCount[0] >> 0 & 0xFF);
			this.context.buffer[57] = (byte) (this.context.bitCount[0] >> 8 & 0xFF);
			this.context.buffer[58] = (byte) (this.context.bitCount[0] >> 16 & 0xFF);
			this.context.buffer[59] = (byte) (this.context.bitCount[0] >> 24 & 0xFF);
			this.context.buffer[60] = (byte) (this.context.bitCount[1] >> 0 & 0xFF);
			this.context.buffer[61] = (byte) (this.context.bitCount[1] >> 8 & 0xFF);
			this.context.buffer[62] = (byte) (this.context.bitCount[1] >> 16 & 0xFF);
			this.context.buffer[63] = (byte) (this.context.bitCount[1] >> 24 & 0xFF);

			transform(this.context.state, this.context.buffer, 0);
		}

		// The four state words are written little-endian, state[0] first, giving 16 bytes.
		bits = new byte[16];
		int mdi = 0;
		for (int j = 0; j < 4; j++) {
			bits[(mdi++)] = (byte) (this.context.state[j] >> 0 & 0xFF);
			bits[(mdi++)] = (byte) (this.context.state[j] >> 8 & 0xFF);
			bits[(mdi++)] = (byte) (this.context.state[j] >> 16 & 0xFF);
			bits[(mdi++)] = (byte) (this.context.state[j] >> 24 & 0xFF);
		}

		return bits;
	}

	private MD4() {
		this.context = new MD4Context();
		reset();
	}

	private int F(int up, int vp, int rp) {
		// XOR with all ones is bitwise NOT, so each result bit comes from vp where up is set and
		// from rp where it is clear.
		return up & vp | (up ^ 0xFFFFFFFF) & rp;
	}

	private int G(int up, int vp, int rp) {
		// Each result bit is the majority of the three input bits.
		return up & vp | up & rp | vp & rp;
	}

	private int H(int up, int vp, int rp) {
		return up ^ vp ^ rp;
	}

	private int rotateLeft(int i, int shift) {
		return i << shift | i >>> 32 - shift;
	}

	private int step1(int aArg, int uArg, int vArg, int rArg, int xValueArg,
			int shiftArg) {
		return rotateLeft(aArg + F(uArg, vArg, rArg) + xValueArg, shiftArg);
	}

	private int step2(int aArg, int uArg, int vArg, int rArg, int xValueArg,
			int shiftArg) {
		return rotateLeft(aArg + G(uArg, vArg, rArg) + xValueArg + 1518500249,
				shiftArg);
	}

	private int step3(int aArg, int uArg, int vArg, int rArg, int xValueArg,
			int shiftArg) {
		return rotateLeft(aArg + H(uArg, vArg, rArg) + xValueArg + 1859775393,
				shiftArg);
	}

	/**
	 * Decodes one 64-byte block from offset into 16 words and runs three rounds of 16 steps, each
	 * round reading the words in its own order. It then adds the results into state.
	 */
	private void transform(int[] state, byte[] buffer, int offset) {
		int a = 0;
		int b = 0;
		int c = 0;
		int d = 0;

		int[] x = new int[16];
		decodeBlock(buffer, offset, x);

		a = state[0];
		b = state[1];
		c = state[2];
		d = state[3];

		// round 1 shifts
		int shift11 = 3;
		int shift12 = 7;
		int shift13 = 11;
		int shift14 = 19;
		a = step1(a, b, c, d, x[0], shift11);
		d = step1(d, a, b, c, x[1], shift12);
		c = step1(c, d, a, b, x[2], shift13);
		b = step1(b, c, d, a, x[3], shift14);
		a = step1(a, b, c, d, x[4], shift11);

		d = step1(d, a, b, c, x[5], shift12);
		c = step1(c, d, a, b, x[6], shift13);
		b = step1(b, c, d, a, x[7], shift14);
		a = step1(a, b, c, d, x[8], shift11);
		d = step1(d, a, b, c, x[9], shift12);

		c = step1(c, d, a, b, x[10], shift13);
		b = step1(b, c, d, a, x[11], shift14);
		a = step1(a, b, c, d, x[12], shift11);
		d = step1(d, a, b, c, x[13], shift12);
		c = step1(c, d, a, b, x[14], shift13);
		b = step1(b, c, d, a, x[15], shift14);

		// round 2 shifts
		int shift21 = 3;
		int shift22 = 5;
		int shift23 = 9;
		int shift24 = 13;
		a = step2(a, b, c, d, x[0], shift21);
		d = step2(d, a, b, c, x[4], shift22);
		c = step2(c, d, a, b, x[8], shift23);
		b = step2(b, c, d, a, x[12], shift24);

		a = step2(a, b, c, d, x[1], shift21);
		d = step2(d, a, b, c, x[5], shift22);
		c = step2(c, d, a, b, x[9], shift23);
		b = step2(b, c, d, a, x[13], shift24);

		a = step2(a, b, c, d, x[2], shift21);
		d = step2(d, a, b, c, x[6], shift22);
		c = step2(c, d, a, b, x[10], shift23);
		b = step2(b, c, d, a, x[14], shift24);

		a = step2(a, b, c, d, x[3], shift21);
		d = step2(d, a, b, c, x[7], shift22);
		c = step2(c, d, a, b, x[11], shift23);
		b = step2(b, c, d, a, x[15], shift24);

		// round 3 shifts
		int shift31 = 3;
		int shift32 = 9;
		int shift33 = 11;
		int shift34 = 15;
		a = step3(a, b, c, d, x[0], shift31);
		d = step3(d, a, b, c, x[8], shift32);
		c = step3(c, d, a, b, x[4], shift33);
		b = step3(b, c, d, a, x[12], shift34);

		a = step3(a, b, c, d, x[2], shift31);
		d = step3(d, a, b, c, x[10], shift32);
		c = step3(c, d, a, b, x[6], shift33);
		b = step3(b, c, d, a, x[14], shift34);

		a = step3(a, b, c, d, x[1], shift31);
		d = step3(d, a, b, c, x[9], shift32);
		c = step3(c, d, a, b, x[5], shift33);
		b = step3(b, c, d, a, x[13], shift34);

		a = step3(a, b, c, d, x[3], shift31);
		d = step3(d, a, b, c, x[11], shift32);
		c = step3(c, d, a, b, x[7], shift33);
		b = step3(b, c, d, a, x[15], shift34);

		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	private void decodeBlock(byte[] buffer, int offset, int[] output) {
		// Requires 64 bytes from offset and otherwise throws SecurityException; each group of four
		// bytes forms one word, with the first byte lowest.
		if (buffer.length - offset < 64) {
			throw new SecurityException(
					"Input buffer length must be at least 64 bytes");
		}
		for (int k = 0; k < 16; k++) {
			output[k] = ((buffer[(offset++)] & 0xFF) << 0 | (buffer[(offset++)] & 0xFF) << 8
					| (buffer[(offset++)] & 0xFF) << 16 | (buffer[(offset++)] & 0xFF) << 24);
		}
	}
}
