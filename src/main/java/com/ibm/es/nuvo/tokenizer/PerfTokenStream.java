package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.util.Vint8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.index.Payload;

public class PerfTokenStream extends TokenStream implements Serializable {
	private static final long serialVersionUID = -1540488143304054667L;

	private static String s_className = PerfTokenStream.class.getName();

	private static final int MAX_BYTE_BLOCK_SIZE = 1024 * 10;

	private static final int MIN_BYTE_BLOCK_SIZE = 256;

	private static final int MAX_CHAR_BLOCK_SIZE = 1024 * 10;

	private static final int MIN_CHAR_BLOCK_SIZE = 256;

	private transient LinkedList<ByteBlock> byteBlocks = new LinkedList<ByteBlock>();

	private transient ListIterator byteBlockIterator = null;

	private transient ByteBlock currentByteBlock = null;

	private transient LinkedList<CharBlock> charBlocks = new LinkedList<CharBlock>();

	private transient ListIterator charBlockIterator = null;

	private transient CharBlock currentCharBlock = null;

	private transient Vint8.Position bytePosition = null;

	private transient Vint8.Position charPosition = null;

	private transient String lastTokenTypeStr = null;

	private transient int lastTokenTermLength = 0;

	private transient int lastTokenTextPos = 0;

	private transient CharBlock lastTokenTextBlock = null;

	private transient int currentByteBlockSize;

	private transient int currentCharBlockSize;

	private transient int initialByteBlockSize;

	private transient int initialCharBlockSize;

	private transient int charBlockTotalSize = 0;
	private transient int byteBlockTotalSize = 0;

	private CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
	private PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
	private PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	private OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);

	private static final Logger s_logger = Logger.getLogger(s_className);

	@Override
	public String toString() {
		return TokenVector.TokenStreamToString(this, -1);
	}

	public String toTruncatedString(int maxTokens) {
		return TokenVector.TokenStreamToString(this, maxTokens);
	}

	public PerfTokenStream(TokenVector tokenStream) {

		// Determine initial byte block and char block sizes
		calculateInitailBlockSizes(tokenStream.getSize());
		currentCharBlockSize = initialCharBlockSize;
		currentByteBlockSize = initialByteBlockSize;

		addByteBlock();
		addCharBlock();

		try {
			tokenStream.setReadMode(1);
			tokenStream.reset();

			CharTermAttribute termAtt = tokenStream.getAttribute(CharTermAttribute.class);
			TypeAttribute typeAtt = tokenStream.getAttribute(TypeAttribute.class);
			OffsetAttribute offsetAtt = tokenStream.getAttribute(OffsetAttribute.class);
			PositionIncrementAttribute posIncrAtt = tokenStream
					.getAttribute(PositionIncrementAttribute.class);
			PayloadAttribute payloadAtt = tokenStream.getAttribute(PayloadAttribute.class);

			while (tokenStream.incrementToken()) {

				int termLength = termAtt.length();
				if (termLength > MAX_BYTE_BLOCK_SIZE || termLength > currentCharBlockSize) {
					// Token too long, just ignore it
					continue;
				}

				TToken.Type tokenType = TToken.Type.getTType(typeAtt.type());

				byte serializedType = (byte) (tokenType.type & 0x0F);

				Payload payload = payloadAtt.getPayload();

				int bytesForTextLength = Vint8.bytesNeeded(termLength);
				int bytesForPositionIncrement = Vint8.bytesNeeded(posIncrAtt.getPositionIncrement());

				int bytesForPayload = 0;
				if (payload != null) {
					bytesForPayload = Vint8.bytesNeeded(payload.length()) + payload.length();
				}

				int bytesNeeded = 1 + bytesForPositionIncrement + bytesForPayload + bytesForTextLength;

				// Start a new ByteBlock if this one would go over its size limit
				if (currentByteBlock.length + bytesNeeded > currentByteBlockSize) {
					addByteBlock();
				}

				// Encode the type byte
				if (payload != null) {
					serializedType |= 32;
				}
				currentByteBlock.bytes[currentByteBlock.length] = serializedType;
				currentByteBlock.length++;

				// Encode the position increment
				Vint8.encode(posIncrAtt.getPositionIncrement(), currentByteBlock.bytes, currentByteBlock.length);
				currentByteBlock.length += bytesForPositionIncrement;

				if (payload != null) {
					currentByteBlock.length += Vint8
							.encode(payload.length(), currentByteBlock.bytes, currentByteBlock.length);
					System.arraycopy(payload.getData(), payload.getOffset(), currentByteBlock.bytes,
							currentByteBlock.length, payload.length());
					currentByteBlock.length += payload.length();
				}

				// Encode the text length
				Vint8.encode(termLength, currentByteBlock.bytes, currentByteBlock.length);
				currentByteBlock.length += bytesForTextLength;

				// Start a new CharBlock if the text does not fit
				if ((currentCharBlock.length + termLength) > currentCharBlockSize) {
					addCharBlock();
				}

				System.arraycopy(termAtt.buffer(), offsetAtt.startOffset(), currentCharBlock.chars,
						currentCharBlock.length, termLength);
				currentCharBlock.length += termLength;

				// The lemma form following a BOTH token is regenerated on read,
				// so it is skipped here.
				if (typeAtt.type().equals(TToken.Type.BOTH.toString())) {
					tokenStream.incrementToken();
				}
			}

		} catch (IOException e) {
			s_logger.warning("Unexpected exception: " + e.getMessage());
			return;
		}
	}

	private void calculateInitailBlockSizes(int docSize) {

		if (docSize <= MIN_BYTE_BLOCK_SIZE) {
			initialByteBlockSize = MIN_BYTE_BLOCK_SIZE;
			initialCharBlockSize = MIN_CHAR_BLOCK_SIZE;
		} else if (docSize <= (MAX_BYTE_BLOCK_SIZE * 3)) {
			initialByteBlockSize = (int) (docSize * .25);

			if (initialByteBlockSize < 1024) {
				initialByteBlockSize = 1024;
			} else if (initialByteBlockSize < 2048) {
				initialByteBlockSize = 2048;
			} else if (initialByteBlockSize < 4096) {
				initialByteBlockSize = 4096;
			} else if (initialByteBlockSize < 8192) {
				initialByteBlockSize = 8192;
			} else {
				initialByteBlockSize = 10240;
			}

			initialCharBlockSize = (int) (docSize / 2 * .75);

			if (initialCharBlockSize < 1024) {
				initialCharBlockSize = 1024;
			} else if (initialCharBlockSize < 2048) {
				initialCharBlockSize = 2048;
			} else if (initialCharBlockSize < 4096) {
				initialCharBlockSize = 4096;
			} else if (initialCharBlockSize < 8192) {
				initialCharBlockSize = 8192;
			} else {
				initialCharBlockSize = 10240;
			}
		} else {
			initialByteBlockSize = MAX_BYTE_BLOCK_SIZE;
			initialCharBlockSize = MAX_CHAR_BLOCK_SIZE;
		}
	}

	private void addByteBlock() {

		if (currentByteBlockSize != initialByteBlockSize && (currentByteBlockSize * 2) <= MAX_BYTE_BLOCK_SIZE) {
			currentByteBlockSize *= 2;
		}
		ByteBlock newBlock = new ByteBlock(currentByteBlockSize);

		if (byteBlocks == null) {
			byteBlocks = new LinkedList<ByteBlock>();
		}

		byteBlocks.add(newBlock);

		currentByteBlock = newBlock;

		byteBlockTotalSize += currentByteBlockSize;
	}

	private void addCharBlock() {
		if (currentCharBlockSize != initialCharBlockSize && (currentCharBlockSize * 2) <= MAX_CHAR_BLOCK_SIZE) {
			currentCharBlockSize *= 2;
		}
		CharBlock newBlock = new CharBlock(currentCharBlockSize);

		if (charBlocks == null) {
			charBlocks = new LinkedList<CharBlock>();
		}

		charBlocks.add(newBlock);

		currentCharBlock = newBlock;

		charBlockTotalSize += currentCharBlockSize;
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	ByteBlock nextByteBlock() {

		boolean found = false;
		ByteBlock ret = null;

		while (!found && byteBlockIterator.hasNext()) {
			ret = (ByteBlock) byteBlockIterator.next();
			if (ret.getLength() > 0) {
				found = true;
			}
		}
		if (!found) {
			return null;
		}

		return ret;
	}

	CharBlock nextCharBlock() {

		boolean found = false;
		CharBlock ret = null;

		while (!found && charBlockIterator.hasNext()) {
			ret = (CharBlock) charBlockIterator.next();
			if (ret.getLength() > 0) {
				found = true;
			}
		}
		if (!found) {
			return null;
		}

		return ret;
	}

	public Token next() throws IOException {
		return next(new Token());
	}

	/**
	 * Old-style API: fills the given token (or a new one if null) with the next
	 * stored token. Returns null at the end of the stream.
	 */
	public Token next(Token t) throws IOException {

		if (t == null) {
			t = new Token();
		}

		if (byteBlockIterator == null) {
			byteBlockIterator = byteBlocks.listIterator();
		}
		if (charBlockIterator == null) {
			charBlockIterator = charBlocks.listIterator();
		}

		if (charPosition == null) {
			charPosition = new Vint8.Position();
		}

		if (bytePosition == null) {
			bytePosition = new Vint8.Position();
		}

		if (lastTokenTypeStr != null && lastTokenTypeStr.equals(TToken.Type.BOTH.toString())) {

			char[] array = t.termBuffer();

			if (array.length < (lastTokenTermLength + 1)) {
				array = t.resizeTermBuffer(lastTokenTermLength + 1);
			}

			System.arraycopy(lastTokenTextBlock.chars, lastTokenTextPos, array, 0, lastTokenTermLength);

			array[lastTokenTermLength] = '\u0001';

			t.setType(TToken.Type.LEMMA.toString());
			t.setPositionIncrement(0);
			t.setEndOffset(lastTokenTermLength + 1);
			t.setTermLength(lastTokenTermLength + 1);
			t.setStartOffset(0);

			t.setPayload(null);

			lastTokenTypeStr = TToken.Type.LEMMA.toString();

			return t;
		}

		if ((currentByteBlock == null) || bytePosition.pos >= currentByteBlock.length) {
			currentByteBlock = nextByteBlock();
			if (currentByteBlock == null) {
				return null;
			}
			bytePosition.pos = 0;
		}

		int tokenType = currentByteBlock.bytes[bytePosition.pos++] & 0xFF;

		TToken.Type type = TToken.Type.getType(tokenType);

		int attr = tokenType & 0xF0;

		int positionIncrement = Vint8.decode(currentByteBlock.bytes, bytePosition);

		Payload payload = null;

		if ((attr & 32) != 0) {
			int serializedPayloadLength = Vint8.decode(currentByteBlock.bytes, bytePosition);
			payload = new Payload(currentByteBlock.bytes, bytePosition.pos, serializedPayloadLength);
			bytePosition.pos += serializedPayloadLength;
		}

		int tokenTermLength = Vint8.decode(currentByteBlock.bytes, bytePosition);

		if ((currentCharBlock == null) || charPosition.pos >= currentCharBlock.length) {
			currentCharBlock = nextCharBlock();
			if (currentCharBlock == null) {
				return null;
			}
			charPosition.pos = 0;
		}

		char[] array = t.termBuffer();

		if (array.length < tokenTermLength) {
			array = t.resizeTermBuffer(tokenTermLength);
		}

		lastTokenTermLength = tokenTermLength;
		lastTokenTextPos = charPosition.pos;
		lastTokenTextBlock = currentCharBlock;
		lastTokenTypeStr = type.toString();

		System.arraycopy(currentCharBlock.chars, charPosition.pos, array, 0, tokenTermLength);

		charPosition.pos += tokenTermLength;

		t.setType(type.toString());
		t.setStartOffset(0);
		t.setEndOffset(tokenTermLength);
		t.setTermLength(tokenTermLength);
		t.setPayload(payload);
		t.setPositionIncrement(positionIncrement);

		return t;
	}

	/**
	 * Need to reset internal iterators and counters at appropriate points
	 * particularly at end of document
	 */
	public void reset() throws IOException {

		super.reset();
		currentCharBlock = null;
		currentByteBlock = null;

		byteBlockIterator = null;
		charBlockIterator = null;

		charPosition = null;
		bytePosition = null;
		lastTokenTypeStr = null;
		lastTokenTextBlock = null;
	}

	private static class CharBlock implements Serializable {

		private char[] chars = null;

		private int length;

		CharBlock(int totalBlockSize) {
			chars = new char[totalBlockSize];
		}

		public int getLength() {
			return length;
		}

		public void reset() {
			length = 0;
		}

		public int remain() {
			return chars.length - length;
		}
	}

	private static class ByteBlock implements Serializable {

		private byte[] bytes = null;

		private int length;

		ByteBlock(int totalBlockSize) {
			bytes = new byte[totalBlockSize];
		}

		public int getLength() {
			return length;
		}

		public void reset() {
			length = 0;
		}

		public int remain() {
			return bytes.length - length;
		}
	}

	public int getLength() {
		/*
		 * Total allocated size of all blocks in bytes; char blocks count two bytes
		 * per char.
		 */
		return byteBlockTotalSize + (charBlockTotalSize * 2);
	}

	/*
	 * Custom Serialization code
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {

		// Write parameters used to create structure
		Vint8.encode(initialCharBlockSize, out);
		Vint8.encode(initialByteBlockSize, out);

		ListIterator iter = byteBlocks.listIterator();
		while (iter.hasNext()) {
			ByteBlock block = (ByteBlock) iter.next();
			if (block.length > 0) {
				Vint8.encode(block.length, out);
				out.write(block.bytes, 0, block.length);
			}
		}
		// Write terminator
		Vint8.encode(0, out);

		ListIterator iter1 = charBlocks.listIterator();
		while (iter1.hasNext()) {
			CharBlock block = (CharBlock) iter1.next();
			if (block.length > 0) {
				Vint8.encode(block.length, out);
				out.writeUTF(new String(block.chars, 0, block.length));
			}
		}

		// Write terminator
		Vint8.encode(0, out);
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// Read parameters used to create structure
		initialCharBlockSize = Vint8.decode(in);
		initialByteBlockSize = Vint8.decode(in);

		currentByteBlockSize = initialByteBlockSize;
		currentCharBlockSize = initialCharBlockSize;

		// Read ByteBlocks
		while (true) {
			int length = Vint8.decode(in);
			if (length == 0) {
				break;
			}
			if (currentByteBlock == null || currentByteBlock.remain() < length) {
				addByteBlock();
			}

			int off = currentByteBlock.length;
			int remain = length;
			while (remain > 0) {
				int actual = in.read(currentByteBlock.bytes, off, remain);
				if (actual == -1) {
					break;
				}
				remain -= actual;
				off += actual;
			}

			if (remain != 0) {
				throw new IOException("truncated serialized form.");
			}

			currentByteBlock.length += length;
		}

		// Read CharBlocks
		while (true) {
			int length = Vint8.decode(in);
			if (length == 0) {
				break;
			}
			if (currentCharBlock == null || currentCharBlock.remain() < length) {
				addCharBlock();
			}

			String str = in.readUTF();
			str.getChars(0, length, currentCharBlock.chars, currentCharBlock.length);

			currentCharBlock.length += length;
		}

		// Read TokenStream state parameters
		reset();
		in.defaultReadObject();

		// Re-create the attribute references
		termAtt = addAttribute(CharTermAttribute.class);
		typeAtt = addAttribute(TypeAttribute.class);
		posIncrAtt = addAttribute(PositionIncrementAttribute.class);
		payloadAtt = addAttribute(PayloadAttribute.class);
		offsetAttribute = addAttribute(OffsetAttribute.class);
	}

	static int getSerializedSize(Object obj) {

		int ret = -1;

		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(b);
			oos.writeObject(obj);

			ret = b.toByteArray().length;
		} catch (IOException e) {
			s_logger.warning("Unexpected exception: " + e.getMessage());
		}
		return ret;
	}

	public boolean incrementToken() throws IOException {

		if (byteBlockIterator == null) {
			byteBlockIterator = byteBlocks.listIterator();
		}
		if (charBlockIterator == null) {
			charBlockIterator = charBlocks.listIterator();
		}

		if (charPosition == null) {
			charPosition = new Vint8.Position();
		}

		if (bytePosition == null) {
			bytePosition = new Vint8.Position();
		}

		if (lastTokenTypeStr != null && lastTokenTypeStr.equals(TToken.Type.BOTH.toString())) {

			char[] array = termAtt.buffer();

			if (array.length < (lastTokenTermLength + 1)) {
				array = termAtt.resizeBuffer(lastTokenTermLength + 1);
			}

			System.arraycopy(lastTokenTextBlock.chars, lastTokenTextPos, array, 0, lastTokenTermLength);

			array[lastTokenTermLength] = '\u0001';

			typeAtt.setType(TToken.Type.LEMMA.toString());
			posIncrAtt.setPositionIncrement(0);
			offsetAttribute.setOffset(0, lastTokenTermLength + 1);
			// The term length includes the trailing lemma indicator
			termAtt.setLength(lastTokenTermLength + 1);

			payloadAtt.setPayload(null);

			lastTokenTypeStr = TToken.Type.LEMMA.toString();

			return true;
		}

		if ((currentByteBlock == null) || bytePosition.pos >= currentByteBlock.length) {
			currentByteBlock = nextByteBlock();
			if (currentByteBlock == null) {
				return false;
			}
			bytePosition.pos = 0;
		}

		int tokenType = currentByteBlock.bytes[bytePosition.pos++] & 0xFF;

		TToken.Type type = TToken.Type.getType(tokenType);

		int attr = tokenType & 0xF0;

		int positionIncrement = Vint8.decode(currentByteBlock.bytes, bytePosition);

		Payload payload = null;

		if ((attr & 32) != 0) {
			int serializedPayloadLength = Vint8.decode(currentByteBlock.bytes, bytePosition);
			payload = new Payload(currentByteBlock.bytes, bytePosition.pos, serializedPayloadLength);
			bytePosition.pos += serializedPayloadLength;
		}

		int tokenTermLength = Vint8.decode(currentByteBlock.bytes, bytePosition);

		if ((currentCharBlock == null) || charPosition.pos >= currentCharBlock.length) {
			currentCharBlock = nextCharBlock();
			if (currentCharBlock == null) {
				return false;
			}
			charPosition.pos = 0;
		}

		char[] array = termAtt.buffer();

		if (array.length < tokenTermLength) {
			array = termAtt.resizeBuffer(tokenTermLength);
		}

		lastTokenTermLength = tokenTermLength;
		lastTokenTextPos = charPosition.pos;
		lastTokenTextBlock = currentCharBlock;
		lastTokenTypeStr = type.toString();

		System.arraycopy(currentCharBlock.chars, charPosition.pos, array, 0, tokenTermLength);

		charPosition.pos += tokenTermLength;

		typeAtt.setType(type.toString());
		offsetAttribute.setOffset(0, tokenTermLength);
		termAtt.setLength(tokenTermLength);
		payloadAtt.setPayload(payload);
		posIncrAtt.setPositionIncrement(positionIncrement);

		return true;
	}
}
