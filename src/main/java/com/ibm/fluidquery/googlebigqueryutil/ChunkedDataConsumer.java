package com.ibm.fluidquery.googlebigqueryutil;

public abstract class ChunkedDataConsumer implements UtilDataConsumer {
	private static String footprint = "$Revision$";

	protected UtilDataConsumer downstream;

	protected int chunkFill;
	protected int chunkCount;
	protected int chunkSize;

	private int chunksSinceFlush;
	private static final int MAX_BUFFER_SIZE = 20000;
	private int chunksPerFlush;

	/**
	 * Constructor which sets up chunking.
	 */
	public ChunkedDataConsumer(UtilDataConsumer dc, int chunkSize) {
		downstream = dc;
		setChunkSize(chunkSize);
		chunkFill = 0;
		chunkCount = 0;
		chunksSinceFlush = 0;
	}

	public ChunkedDataConsumer(UtilDataConsumer dc, int chunkSize, boolean flush) {
		downstream = dc;
		setChunkSizeWithFlush(chunkSize, flush);
		chunkFill = 0;
		chunkCount = 0;
		chunksSinceFlush = 0;
	}

  public void setChunkSize(int theChunkSize) {
		// Non-positive sizes keep the previous chunkSize; with no previous value it stays 0 and
		// the division below would fail.
		if (theChunkSize > 0) {
			chunkSize = theChunkSize;
		}

		// Calculate chunks per flush
		if (MAX_BUFFER_SIZE > chunkSize) {
			// Buffers are measured in chunk-sized units.
			chunksPerFlush = MAX_BUFFER_SIZE / chunkSize;
		} else {
			chunksPerFlush = 1;
		}

		// Set the block size of the final write level to our buffer size.
		// The final write level is always a Buffered Data Consumer.
		((BufferedDataConsumer)downstream).setBlockSize(chunkSize * chunksPerFlush);
	}

	public void setChunkSizeWithFlush(int theChunkSize, boolean flush) {
		if (theChunkSize > 0) {
			chunkSize = theChunkSize;
		}

		// Calculate chunks per flush
		if (flush && MAX_BUFFER_SIZE > chunkSize) {
			// Buffers are measured in chunk-sized units.
			chunksPerFlush = MAX_BUFFER_SIZE / chunkSize;
		} else {
			chunksPerFlush = 1;
		}

		// Set the block size of the final write level to our buffer size.
		// The final write level is always a Buffered Data Consumer.
		((BufferedDataConsumer)downstream).setBlockSize(chunkSize * chunksPerFlush);
	}

	public int getChunkSize() {
		return chunkSize;
	}

	protected void onChunkStart() throws ConversionException {
	}

	protected void onChunkEnd(boolean lastChunkFlag) throws ConversionException {
	}

	private void advanceChunk() throws ConversionException {
		// A chunk boundary is handled lazily on the next write, so a full final chunk is closed by
		// flush with the last-chunk flag instead.
		if (chunkFill == 0) {
			onChunkStart();
		} else if (chunkFill == chunkSize) {
			onChunkEnd(false);

			// Downstream is flushed only after chunksPerFlush chunks have completed.
			if (chunksSinceFlush < (chunksPerFlush - 1)) {
				++chunksSinceFlush;
			} else {
				downstream.flush();
				chunksSinceFlush = 0;
			}

			++chunkCount;
			chunkFill = 0;
			onChunkStart();
		}
	}

	@Override
	public void writeByte(byte val) throws ConversionException {
		advanceChunk();

		// Pass what remains of this item to the next item.
		downstream.writeByte(val);

		// Update fill count to reflect remnant.
		++chunkFill;
	}

	@Override
	public void writeBytes(byte[] arr, int offset, int count) throws ConversionException {
		if (count <= 0) {
			return;
		}

		int size = count;

		while (size != 0) {
			advanceChunk();

			// Calculate how much we can fill in our partial chunk.
			int fill = ((size <= (chunkSize - chunkFill)) ? size : (chunkSize - chunkFill));

			// Pass what remains of this item to the next item.
			downstream.writeBytes(arr, offset + (count - size), fill);

			// Update size to reflect remnant and fill count.
			size -= fill;
			chunkFill += fill;
		}
	}

	@Override
	public int getPosition() throws ConversionException {
		return downstream.getPosition();
	}

	@Override
	public void setPosition(int position) throws ConversionException {
		downstream.setPosition(position);
	}

	@Override
	public void flush() throws ConversionException {
		// onChunkEnd(true) runs only when a chunk holds data; an empty stream ends no chunk.
		if (chunkFill > 0) {
			onChunkEnd(true);
		}

		downstream.flush();
		chunkCount = 0;
		chunkFill = 0;
		chunksSinceFlush = 0;
	}

	/**
	 * Writes bypass chunk counting and go straight downstream.
	 */
	protected void writeLowByte(int val) throws ConversionException {
		downstream.writeByte((byte)val);
	}

	/**
	 * Big-endian: high byte first; only the low 16 bits of val are written.
	 */
	protected void writeShort(int val) throws ConversionException {
		downstream.writeByte((byte)((val >> 8) & 0xFF));
		downstream.writeByte((byte)((val >> 0) & 0xFF));
	}

}
