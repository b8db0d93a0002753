/*
 * Serves Lucene index reads from a directory through the block cache, using the simple file reader
 * for misses. openInput opens an input whose buffer matches BlockCache.getBlockSize(). The input
 * maps each read onto block-aligned cache entries keyed by a per-file prefix and block number. It
 * reads and stores a missing block before copying from it. Files named "segments…" are always read
 * straight from disk.
 */
package com.ibm.es.nuvo.bufferCache.simple;

import com.ibm.es.nuvo.bufferCache.BlockCache;
import com.ibm.es.nuvo.common.ExtendedException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.SimpleFSDirectory;

public class SimpleCachedDirectory extends SimpleFSDirectory {

	private static String s_className = SimpleCachedDirectory.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Every opened input receives this id and refuses to open when it is null.
	 */
	private String collectionId;

	public SimpleCachedDirectory(File path, String dirId, LockFactory lockFactory) throws IOException {
		super(path, lockFactory);
		collectionId = dirId;
	}

	@Override
	public IndexInput openInput(String name, int bufferSize) throws IOException {
                IndexInput indexInput = null;
		try {
			// A NoSuchAlgorithmException from the input constructor is logged, and null is
			// returned.
			indexInput = new SimpleCachedIndexInput(new File(getDirectory(), name), collectionId, BlockCache.getBlockSize());
		} catch (NoSuchAlgorithmException e) {
			s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));
		}
		return indexInput;
	}
	
	protected static class SimpleCachedIndexInput extends SimpleFSIndexInput {
		private static final String s_className = SimpleCachedIndexInput.class.getName();
		private static final Logger s_logger = Logger.getLogger(s_className);
		private BlockCache blockCache;
		private final long fileSize;
		private final String fileName;
		private String prefixKeyCode=""; 
		private String collectionId;

		public SimpleCachedIndexInput(File path, String collectionId, int bufferSize) throws IOException, NoSuchAlgorithmException {
			super("SimpleFSIndexInput(path=\"" + path.getName() + "\")", path, bufferSize, FSDirectory.DEFAULT_READ_CHUNK_SIZE);
			if (file == null) {
				throw new IOException("No file was given!");
			}
			this.collectionId = collectionId;
			//If not file exists, throw exception
			if (!path.isFile()) {
				throw new IOException("The file " + path.getCanonicalPath() + " does not exists!");
			}

			this.fileSize = path.length();
			this.fileName = path.getName();
			blockCache = BlockCache.init();

			if (this.collectionId == null) {
				throw new IOException("No collectionId was given!");
			}
			// The prefix is derived from the collection id and absolute path. Segments files skip
			// it because they never use cache keys.
			if (!fileName.startsWith("segments") && path.getAbsolutePath().length()>0) {//TODO avoid "&& path..." test
				prefixKeyCode = blockCache.getFileNameCode(this.collectionId, path.getAbsolutePath());
			}
		}

		@Override
		protected void readInternal(byte[] b, int offset, int length) throws IOException {
			if (length == 0) {
				return;
			}
			int bufferOffset;
			long position = getFilePointer();
			//Some temporary files start with "segments" which should not be cached
			if (fileName.startsWith("segments")) {
				super.readInternal(b, offset, length);
				return;
			}
			byte[] block=null;
			int i = offset;
			int remainBytesToRead = length;
			long numberOfFirstKey = BlockCache.getCacheKeyFromPosition(position);
			long numberOfLastKey  = BlockCache.getCacheLastKeyFromPosition(position + length);
			// bufferOffset is where the read begins inside its first block. With 1024-byte blocks,
			// position 3000 and first key 2048 give 952.
			bufferOffset = (int) (position - numberOfFirstKey);

			int copyLength;
			//Number of bytes to read into a block on a cache miss; the last block of the file may be shorter
			int dataSize;
			// A one-block read in the file's final block reads only up to the file end, e.g. 2500
			// - 2048 = 452 bytes. A block ending exactly at the file end, or any earlier block, is
			// read in full.
			if (((bufferOffset + length) <= BlockCache.getBlockSize()) && ((numberOfFirstKey+BlockCache.getBlockSize()) >= fileSize)) {
				if ((numberOfFirstKey+BlockCache.getBlockSize()) > fileSize) {
					dataSize=(int) (fileSize - numberOfFirstKey);
				} else {
					dataSize=BlockCache.getBlockSize();
				}
			} else {
				dataSize=BlockCache.getBlockSize();
			}
			// When offset plus length passes the block end, only the first block's tail is copied
			// first. For example, offset 952 and length 100 copy 72 bytes now and 28 next.
			if ((bufferOffset + length) > BlockCache.getBlockSize()) {
				copyLength = BlockCache.getBlockSize() - bufferOffset;
			} else {
				copyLength = length;
			}
			for(long key=numberOfFirstKey; key<=numberOfLastKey; ) {
				// Block index is key divided by block size, appended to the file prefix.
				String keyName = prefixKeyCode+key/BlockCache.getBlockSize();
				block = blockCache.get(keyName);

				// Missing blocks are read in full from their start and added, so later reads of
				// that block may hit.
				if (block==null) {//cache miss!
					block = new byte[dataSize];
					super.seek(key);
					super.readInternal(block, 0, dataSize);
					blockCache.add(keyName, block);
				}

				//Log the details before a copy that would go out of bounds
				if (block.length < bufferOffset + copyLength || b.length < i+copyLength) {
					s_logger.severe("System.arraycopy failed, file: " + fileName + ", size=" + fileSize + "\n      key=" + key + ", position=" + position + ", input offset=" + bufferOffset + 
							", output offset=" + i + ", copy length=" + copyLength + ", block.length=" + block.length + ", b.length=" + b.length );
				}
				System.arraycopy(block, bufferOffset, b, i, copyLength);

				key+=BlockCache.getBlockSize();

				if (key>numberOfLastKey) {
					break;
				}
				bufferOffset=0;
				i+=copyLength;
				remainBytesToRead-=copyLength;
				// Middle blocks copy a whole block. The last piece copies just what remains.
				copyLength = remainBytesToRead<=BlockCache.getBlockSize()?remainBytesToRead:BlockCache.getBlockSize();
				// The next block is read in full unless it reaches the file end, where only the
				// bytes up to fileSize are read.
				if ((key+BlockCache.getBlockSize())<fileSize) {
					dataSize=BlockCache.getBlockSize();
				} else {
					dataSize=(int) (fileSize-key);
				}
			}
		}

	}
}
