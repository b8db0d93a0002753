package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Character storage addressed by absolute offset, split into fixed-size blocks. Up to maxBlocks
 * blocks are kept in memory, and blocks displaced from memory are paged to a temporary file at two
 * bytes per character.
 */
public class PagedCharBuffer implements PagedStorage {
	private boolean clean = true;

	private int blockSize;
	private int blockShift;
	static final int DEFAULT_BLOCK_SIZE = 16;
	static final int DEFAULT_BLOCK_COUNT = 128;
	static final int DEFAULT_SHIFT = 14;
	static final String TEMP_FILE_TAG = "ddtb";
	static final int MAX_BLOCK_COUNT = 64;
	static final int KB_SHIFT = 10;
	static final int BLOCK_CACHE_SLACK = 100;

	private int blockCount; // this many blocks are currently in memory
	private long maxBlocks;
	private long currentIndex; // slot of the most recently used block

	/**
	 * Logical end of the data in characters. Writes may start at most at this offset, which means
	 * a write can append but cannot leave a gap.
	 */
	private long length = 0; // characters
	private Block[] blocks;
	private Block lastBlock;
	private TempFile file;
	private Object spare1;
	private Object spare2;
	private byte[] scratch;
	private char[] oneChar;

	private boolean canEvict;
	private boolean memoryExhausted;

	public PagedCharBuffer() {
		this.init(DEFAULT_BLOCK_COUNT, DEFAULT_BLOCK_SIZE);
	}

	/**
	 * An odd total gives totalSize blocks with a requested size of 1. An even total takes the
	 * largest power of two up to 64 that divides it, so 96 gives block size 32 and 3 blocks.
	 * setBlockSize then scales the requested size, so these numbers are not the final sizes in
	 * characters.
	 */
	public PagedCharBuffer(int totalSize) {
		int blockCount;
		int blockSize;
		if (totalSize % 2 != 0) {
			blockCount = totalSize;
			blockSize = 1;
		} else {
			// take the largest power of two (up to 32) that divides the total size as the block size
			int power = 1;
			while (power < 6 && totalSize % (1 << (power + 1)) == 0) {
				power++;
			}
			blockSize = 1 << power;
			blockCount = totalSize / blockSize;
		}
		this.init(blockCount, blockSize);
	}

	@Override
	public int writeChar(long pos, char value) throws ConversionException {
		// Uses the shared one-element array, so concurrent calls on one instance would overwrite
		// each other's character.
		oneChar[0] = value;
		return readCharRange(pos, oneChar, 0, 1);
	}

	@Override
	public int writeChars(long offset, char[] buffer) throws ConversionException {
		return readCharRange(offset, buffer, 0, buffer.length);
	}

	@Override
	public int readCharRange(long offset, char[] buffer, int bufferPos, int totalLen) throws ConversionException {
		   if (offset < 0)
		      throw new ConversionException(1023,"offset can not be negative." );

		   if((buffer == null))
		         throw new ConversionException(1023,"buffer can not be null." );

		   if( bufferPos < 0 || bufferPos > buffer.length )
			   throw new ConversionException(1023,"invalid bufferOffset." );

		   if (totalLen < 0)
		      throw new ConversionException(1023,"length can not be negative." );

		   // Starting exactly at length is allowed, and that is how an append happens.
		   if (offset > length)
		      throw new ConversionException(1023,"specified offset extends beyond current end of buffer." );

		   //make clean flag false
		   clean = false;

		   //If we have more data to write than some specified buffer, just max out at the buffer size
		   if (totalLen > (buffer.length - bufferPos)) {
		      totalLen = (buffer.length - bufferPos);
		   }

		   if (totalLen == 0) {
		       return 0;
		   }

		   // Identify the block number corresponding to the starting offset
		   long blockNum = offset >> blockShift;

		   int blockOffset;

		   Block cb;
		   int bytesToWrite = 0;
		   int bytesWritten = 0;
		   int blockAvailableLen = 0;
		   boolean addRecord = false;
		   boolean failed = false;

		   while(true) {
		       //Identify the location within this block where the write will start
		       blockOffset = (int)(offset & (blockSize-1));

		       //blockAvailable Len indicates how many characters we can write into this block, before moving
		       //on to the next block in the case of a large buffer
		       blockAvailableLen = blockSize - blockOffset;

		       //if the buffer can be filled from just this block - set the bytesToWrite to total length
		       if (blockAvailableLen > totalLen)
		          bytesToWrite = totalLen;
		       else
		          // Bytes to write from this block will be set
		          bytesToWrite = blockAvailableLen;

		       //Retrieve current block
		       if (bytesToWrite != blockSize && (offset < length || blockOffset != 0))
		        //if we won't fill the block, or if we're in the interior of the buffer, must load in from the disk.
		          addRecord = true;
		       else
		          addRecord = false;

		       if (addRecord || currentIndex != blockNum || blocks == null || blocks.length >= currentIndex || blocks[(int)currentIndex].blockNumber != blockNum || (blocks[(int)currentIndex].data.length - blockOffset) < bytesToWrite) {
		          /*
		             Load the block from the temp file if necessary (if this block already exists).
		             Add this block if added is set to true
		          */
		          cb = getBlock(blockNum, addRecord);
		       } else
		          cb = blocks[(int)currentIndex];

		       //Signal of trouble - stop and report the partial progress as a negative count
		       if (cb == null) {
		          failed = true;
		          break;
		       }

		       //Indicate that we have dirtied the contents of the block
		       cb.dirty = true;

		       //Write the bytes to the block
		       System.arraycopy(buffer, bufferPos, cb.data, blockOffset, bytesToWrite);

		       //Move the offset up past what we just wrote
		       offset += bytesToWrite;

		       //Mark the number of characters remaining decrement by the number of characters we just wrote
		       totalLen -= bytesToWrite;

		       bytesWritten += bytesToWrite;

		        bufferPos += bytesToWrite;

		       blockNum++;

		       if (totalLen == 0)
		          break;

		   }

		   // Only a write that extends past the end can grow length; overwriting the interior
		   // leaves it unchanged.
		   if (offset > length)
		      length = offset;

		   if (failed)
		      return -bytesWritten;

		   return bytesWritten;
	}

	@Override
	public char readChar(long pos) throws ConversionException {
	    // Despite its name, writeCharRange copies from the storage out into the array, so this is
	    // the actual read.
	    if (writeCharRange(pos, oneChar, 0, 1) != 1)
	        throw new ConversionException(1016);
	    return oneChar[0];
	}

	@Override
	public char[] readChars(long pos, int len) throws ConversionException {
	    // Shortens the read to the characters that exist. A pos equal to length gives an empty
	    // array.
	    if ((pos + len) > length) {
	        len = (int) (length - pos);
	    }

	    char[] dest = new char[len];

	    if (writeCharRange(pos, dest, 0, len) != len)
	    throw new ConversionException(1016);

	    return dest;
	}

	@Override
	public int writeCharRange(long offset, char[] dataProvider, int position, int totalLen) throws ConversionException {
	    if (offset < 0)
	        throw new  ConversionException(1023,"offset can not be negative.");

	    if(dataProvider == null)
	        throw new ConversionException(1023,"dataProvider cannot be null");

	    if (position < 0 || position > dataProvider.length)
	        throw new ConversionException(1023,"invalid bufferOffset");

	    if (totalLen <= 0) {
	        if (totalLen == 0)
	            return 0;

	        throw new ConversionException(1023,"length can not be negative.");
	    }

	    if (offset > length)
	        throw new ConversionException(1023,"specified offset extends beyond current end of buffer.");

	    if ((offset + totalLen) > length)
	        totalLen = (int) (length - offset);

	    //Is there sufficient space in the dataProvider?
	    if (position + totalLen > dataProvider.length)
	        throw new ConversionException(1023,"insufficient space in specified buffer");

	    long blockNum = offset >> blockShift;
	    int charsCopied = 0;
	    Block cb = null;
	    int bytesToRead;
	    int blockOffset;
	    int blockAvailableLen;

	    // With no blocks allocated yet, nothing has been written, and the result is 0.
	    if (blocks != null && blocks[(int)currentIndex] != null) {
	        while (true) {
	            //Identify the location within this block where the read will start
	            blockOffset = (int)(offset & (blockSize-1));

	            //blockAvailable Len indicates how many characters we can read from this block, before moving
	            //on to the next block in the case of a large buffer
	            blockAvailableLen = blockSize - blockOffset;

	            //Identify whether the buffer can be filled with the amount of data remaining in this block
	            //move on to the next one if not.
	            bytesToRead = (blockAvailableLen > totalLen) ? totalLen : blockAvailableLen;


	            //Check if we have the correct block here
	            //if the requested block number is the current index && the block number at this index matches && the block size is greater than the required bytes
	            //we use the current block
	            if (currentIndex != blockNum || blocks[(int)currentIndex].blockNumber != blockNum || (blocks[(int)currentIndex].data.length - blockOffset) < bytesToRead)
	                cb = getBlock(blockNum, true);
	            else
	                cb = blocks[(int)currentIndex];

	            // Now, we likely have a non-null cb.  I'm not checking.

	            System.arraycopy(cb.data, blockOffset, dataProvider, position, bytesToRead);

	            charsCopied += bytesToRead;
	            totalLen -= bytesToRead;
	            // The exit check comes before the advance, so position and offset are not moved
	            // after the last chunk.
	            if (totalLen == 0)
	                break;
	            position += bytesToRead;
	            offset += bytesToRead;
	            blockNum++;
	        }
	    }

	    return charsCopied;
	}

	@Override
	public InputStream getInputStream() {
	    return null;
	}

	@Override
	public OutputStream getOutputStream() {
	    return null;
	}

	@Override
	public void sync() throws ConversionException {
		int n;

	    // Discards all content. Cached blocks are marked empty and the temp file is cut to zero,
	    // but memory and the file stay open for reuse.
	    length = 0;

	    syncEnd();
	    syncStart();

	    for (n = 0; n < blockCount; n++) {
	        Block cb = blocks[n];
	        if (cb != null)
	            cb.reset();
	    }

	    if (file != null)
	        file.setLength(0);
	    clean = true;
	 }

	@Override
	public void truncate(long offset) throws ConversionException {
	    int nextBlock;

	    //Set the new length so that truncated characters are not read back from the temporary file
	    length = offset;
	    syncEnd();
	    syncStart();

	    // The int cast means an offset beyond the int range gives the wrong starting block.
	    nextBlock = (((int) offset) / blockSize) + 1;

	    for (int n = nextBlock; n < blockCount; n++) {
	        Block cb = blocks[n];

	        if (cb != null)
	            cb.reset();
	    }

	    if (file != null)
	        file.setLength(offset * 2);
	}

	@Override
	public void setWriteThrough(boolean flag) throws ConversionException {
		// false only clears the content. true also closes the temp file and drops every cached
		// block, which returns memory to the heap.
		if (!flag) {
			sync();
		} else {
			length = 0;
			syncEnd();
			syncStart();

			if (file != null) {
				try {
					file.close();
				} catch (IOException ignored) {
				}
				file = null;
			}

			if (blocks != null) {
				for (int n = 0; n < blockCount; n++) {
					blocks[n] = null;
				}

				blockCount = 0;
				memoryExhausted = false;
			}

			lastBlock = null;
			currentIndex = 0;
			scratch = null;
		}
	}

	@Override
	public long getSize() {
		return this.length;
	}

	public char[] getBlockData(long block) throws ConversionException {
		return getBlock(block, true).data;

	}

	/**
	 * Here offset is a block number and not a character offset. The result can be negative once
	 * the block starts past length.
	 */
	public long remaining(long offset) {
		return length - (offset * blockSize);
	}

	private void syncStart() {
	}

	private void syncEnd() {
	}

	/**
	 * Only resets state. Blocks, the temp file and scratch are created lazily on first use.
	 */
	public void init(int blockCount, int blockSize) {
		blocks = null;
		currentIndex = 0;
		this.blockCount = 0;
		maxBlocks = blockCount;
		setBlockSize(blockSize);
		file = null;
		length = 0;
		spare1 = null;
		spare2 = null;
		canEvict = true;
		clean = true;
		this.oneChar = new char[1];
	}

	/**
	 * The requested size is taken as a power-of-two count in units of 1024 characters. Size 4
	 * gives shift 2+10=12, which is 4096 characters, and the default 16 gives shift 14, which is
	 * 16384 characters.
	 */
	private void setBlockSize(int blockSize) {
		int n;
		if (blockSize != DEFAULT_BLOCK_SIZE) {
			for (n = 1; n < 54; n++) {
				if ((blockSize >> n) == 0) {
					this.blockShift = n - 1 + KB_SHIFT;
					break;
				}
			}

			if (n == 54) {
				AssertUtil.check("Invalid block size specified.  Block size is in"
						+ " KBytes and must be a power of 2", false);
				this.blockShift = DEFAULT_SHIFT;
			}

			// blockSize and blockShift must agree, because offsets are split with both >>
			// blockShift and & (blockSize-1).
			int size = 1 << this.blockShift;
			AssertUtil.check("Blocksize should be a power of two",
					size == blockSize * (1 << KB_SHIFT));
			this.blockSize = size;
		} else {
			this.blockSize = (DEFAULT_BLOCK_SIZE * (1 << KB_SHIFT));
			this.blockShift = DEFAULT_SHIFT;
		}
	}

	/**
	 * Maps a block number onto a cache slot, growing the slot array as needed. If the slot holds a
	 * different block, that block is written to the file when dirty, and then the requested one is
	 * read in when allocateSpace is true. Returns null when eviction is needed but canEvict is
	 * false.
	 */
	private Block getBlock(long blockNum, boolean allocateSpace)
			throws ConversionException {
		long slot;

		// Once allocation has failed, the cache stops growing and slots are shared round-robin by
		// the blocks that already exist.
		if (memoryExhausted) {
			if (blockCount == 0)
				throw new OutOfMemoryError();

			// after memory ran out, map block numbers onto the blocks already allocated
			slot = blockNum % blockCount;
		} else {
			// Normal case, attempt to map buffer blocks to block numbers directly
			if (blockNum < maxBlocks) {
				slot = blockNum;
			} else {
				// Block numbers past maxBlocks wrap onto existing slots. For example, with
				// maxBlocks 128, block 130 shares slot 2 with block 2.
				slot = blockNum % maxBlocks;
			}

			// Ensure that our block array is sufficiently large
			if (blocks == null || slot >= blocks.length) {
				// Grows the slot array in steps of up to BLOCK_CACHE_SLACK slots, so growth does
				// not happen on every new block, and never beyond maxBlocks.
				Block[] newBlocks = new Block
				[(int) Math.min(slot + BLOCK_CACHE_SLACK, maxBlocks)];

				if (blocks != null) {
					for (int n = 0; n < blocks.length; n++) {
						newBlocks[n] = blocks[n];
					}
				}

				blocks = newBlocks;
			}

		}

		if (blocks == null)
			throw new OutOfMemoryError();

		/*
		  At this point, we think we have the appropriate data structures.
		  It's possible that in fact we do not, if the user asked to build a huge
		  buffer longer than the number of blocks we have.  In fact, we might now
		  believe that blocks[(int)slot] is a block with a different blocknumber
		  than the one requested.  We may go into flush mode.
		*/

		// Allocate a block if we don't have one
		if (blocks[(int) slot] == null) {
			try {
				blocks[(int) slot] = new Block(blockSize);
				blockCount++;
			} catch (OutOfMemoryError oom) {
				// Falls back to reusing an existing block in place of the one that could not be
				// allocated.
				memoryExhausted = true;

				// we may have to flush an existing block to the disk
				if (blockCount == 0)
					throw new OutOfMemoryError();

				// map block numbers onto the blocks already allocated
				slot = blockNum % blockCount;
			}
		}

		Block cb = blocks[(int) slot];
		// Block numbers are stored in full, so a shared slot can still tell which block it
		// currently holds.
		if (cb.blockNumber != blockNum) {
			if (cb.dirty) {
				if (!canEvict) {
					// eviction is not allowed; callers treat null as failure
					return null;
				}

				writeBlock(cb);
			}
			cb.blockNumber = blockNum;
			cb.dirty = false;

			if (allocateSpace) {
				readBlock(cb);
				// Reading from the file does not make the block dirty, because it now matches what
				// is on disk.
				cb.dirty = false;
			}
		}
		currentIndex = slot;
		lastBlock = blocks[(int) slot];
		return lastBlock;
	}

	/**
	 * Stores each character big-endian in two bytes. The file offset is therefore the character
	 * offset times 2.
	 */
	private void writeBlock(Block cb) throws ConversionException {
		if (scratch == null)
			scratch = new byte[blockSize * 2];

		int n = blockSize;
		char[] data = cb.data;
		int j = 0;
		int i = 0;
		while (n-- > 0) {
			char c = data[i];
			scratch[j++] = (byte) (c >> 8);
			scratch[j++] = (byte) (c);
			i++;
		}

		getFile();

		long pos = (cb.blockNumber << blockShift) * 2L;
		file.write(pos, scratch);
	}

	private void readBlock(Block cb) throws ConversionException {
		if (scratch == null)
			scratch = new byte[blockSize * 2];

		getFile();

		// Block 3 with shift 14 starts at character 49152, which is file byte 98304.
		long pos = (cb.blockNumber << blockShift) * 2L;
		file.read(pos, scratch);

		int n = blockSize;
		char[] data = cb.data;
		int j = 0;
		int i = 0;
		while (n-- > 0) {
			data[i++] = (char) (((scratch[j++] & 255) << 8) | (scratch[j++] & 255));
		}
	}

	private TempFile getFile() throws ConversionException {

		if (file == null) {
			file = new TempFile();
			file.open(TEMP_FILE_TAG);
		}

		return file;

	}

	/**
	 * Decodes bytes with bd straight into the block storage at offset. out[0] receives the number
	 * of bytes consumed, and the return value is the number of characters produced, negated when
	 * stopped early.
	 */
	@Override
	public int readBytesDecoded(long offset, byte[] buffer, int pos,
			int totalLen, ByteDecoder bd, int[] out) throws ConversionException {
		//Identify the location where the write will start
		int blockOffset;

		//blockAvailable Len indicates how many characters we can write into this block, before moving
		//on to the next block in the case of a large buffer
		int blockAvailableLen;

		//make clean flag false
		clean = false;

		//If we have more data to write than some specified buffer, just max out at the buffer size
		if (totalLen > (buffer.length - pos)) {
			totalLen = (buffer.length - pos);
		}

		out[0] = 0;

		if (totalLen == 0) {
			return 0;
		}

		// Identify the block number corresponding to the starting offset
		long blockNum = offset >> blockShift;

		Block cb = null;
		int bytesWritten = 0;
		boolean failed = false;

		while (true) {
			blockOffset = (int) (offset & (blockSize - 1));

			blockAvailableLen = blockSize - blockOffset;

			//Retrieve current block
			if (currentIndex != blockNum || lastBlock == null || lastBlock.blockNumber != blockNum) {
				// Old contents only need reading from the file when the write lands inside the
				// existing data.
				cb = getBlock(blockNum, offset < length || blockOffset != 0);
			} else {
				cb = lastBlock;
			}

			// Signal of trouble - stop and report the partial progress as a negative count
			if (cb == null) {
				failed = true;
				break;
			}

			// Indicate that we have dirtied the contents of the block
			cb.dirty = true;

			int bytesLeft = bd.decode(buffer, pos, totalLen,
					cb.data, blockOffset, blockAvailableLen, false);

			offset += bytesLeft;
			int newOffset = blockOffset + bytesLeft;

			bytesWritten += bytesLeft;
			totalLen -= bd.getBytesConsumed();
			out[0] += bd.getBytesConsumed();

			if (totalLen == 0)
				break;

			pos += bd.getBytesConsumed();

			// The decoder may stop before the block is full. The next block is only used once this
			// one is exactly full; otherwise the loop continues in the same block.
			if (newOffset == blockSize) {
				blockNum++;
			}
		}

		if (offset > length)
			length = offset;

		if (failed)
			return -bytesWritten;

		return bytesWritten;
	}
		

	@Override
	public int writeBytesEncoded(long offset, byte[] bytes, int bufferPosition, int totalLen, CharToByteCoder cbc, int[] outCharCount) throws ConversionException {
	    int blockOffset;
	    int bytesWritten = 0;
	    Block cb = null;
	    int bytesToRead;
	    
	        
	    outCharCount[0] = 0;

	    if (totalLen <= 0) {
	        if (0 == totalLen)
	            return 0;

	        throw new ConversionException(1023, "length can not be negative.");
	    }

	    long blockNum = offset >> blockShift;

	    if (null == blocks || null == blocks[(int)currentIndex]) {
	        return bytesWritten;
	    }

	    while (true) {
	        blockOffset = (int)(offset & (blockSize-1));
	        // Characters available in this block, limited by the buffer length
	        bytesToRead = Math.min(blockSize - blockOffset, (int)(length - offset));

	        if (currentIndex != blockNum || blocks[(int)currentIndex].blockNumber != blockNum || (blocks[(int)currentIndex].data.length - blockOffset) < bytesToRead) {
	           // Retrieve current block
	            cb = getBlock(blockNum, true);
	        } else {
	            cb = blocks[(int)currentIndex];
	        }

	        cbc.encode(cb.data, blockOffset, bytesToRead, bytes, bufferPosition, totalLen, false);

	        bytesWritten += cbc.getBytesProduced();
	        totalLen -= cbc.getBytesProduced();
	        outCharCount[0] += cbc.getCharCount();
	        bufferPosition += cbc.getBytesProduced();
	        offset += cbc.getCharCount();

	        if (0 == totalLen || offset == length)
	            break;

	        // Are we done with this block?

	        if ((blockOffset + cbc.getCharCount()) == blockSize) 
	            blockNum++;
	    }

	    return bytesWritten;
	}

	private static class Block {
		char[] data;
		long blockNumber;
		boolean dirty;

		Block(int size) {
			this.data = new char[size];
			// -1 is never a real block number, so a fresh or reset block never matches a lookup
			// and is always reloaded.
			this.blockNumber = -1;
		}

		void reset() {
			this.blockNumber = -1;
			this.dirty = false;
		}
	}


}
