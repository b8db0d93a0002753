/*
 * Reads Lucene index files through the block cache. openInput ignores the requested buffer size
 * and opens an input sized to BlockCache.getBlockSize(). That input splits each read into
 * block-aligned pieces and looks each piece up by a per-file prefix plus the block number. On a
 * miss it reads the block from disk with the inherited NIO reader and adds it to the cache. Files
 * whose name starts with "segments" bypass the cache.
 */
package com.ibm.es.nuvo.bufferCache.nio;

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
import org.apache.lucene.store.NIOFSDirectory;

public class NIOCachedDirectory extends NIOFSDirectory {

  private static String s_className = NIOCachedDirectory.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);

  /**
   * Passed to every opened input. A null value makes opening any file fail with an IOException.
   */
  private String collectionId;

  public NIOCachedDirectory(File path, String dirId, LockFactory lockFactory) throws IOException {
    super(path, lockFactory);
    collectionId = dirId;
  }

  @Override
  public IndexInput openInput(String name, int bufferSize) throws IOException {
    // If the input constructor throws NoSuchAlgorithmException, it is logged at SEVERE and the
    // caller gets null.
    try {
      return new NIOCachedIndexInput(new File(getDirectory(), name), collectionId, BlockCache.getBlockSize());
    } catch (NoSuchAlgorithmException e) {
      s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));
    }
    return null;
  }
  
  protected static class NIOCachedIndexInput extends NIOFSIndexInput {
    private static final String s_className = NIOCachedIndexInput.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    private BlockCache blockCache;
    private final long fileSize;
    private final String fileName;
    /**
     * Stays empty for "segments" files, whose reads never build cache keys.
     */
    private String prefixKeyCode=""; 
    private String collectionId;

    public NIOCachedIndexInput(File path, String collectionId, int bufferSize) throws IOException, NoSuchAlgorithmException {
      super(path, bufferSize, FSDirectory.DEFAULT_READ_CHUNK_SIZE);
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
      // numberOfFirstKey is treated as the byte offset where the first block starts. With
      // 1024-byte blocks, position 3000 and first key 2048 give bufferOffset 952.
      bufferOffset = (int) (position - numberOfFirstKey);

      int copyLength;
      //Number of bytes to read into a block on a cache miss; the last block of the file may be shorter
      int dataSize;
      // Only a read that fits in one block reaching the file end needs a short block. With file
      // size 2500 and first key 2048, dataSize is 452. Any other first block is read in full.
      if (((bufferOffset + length) <= BlockCache.getBlockSize()) && ((numberOfFirstKey+BlockCache.getBlockSize()) >= fileSize)) {
        if ((numberOfFirstKey+BlockCache.getBlockSize()) > fileSize) {
          dataSize=(int) (fileSize - numberOfFirstKey);
        } else {
          dataSize=(int) (fileSize - numberOfFirstKey);
        }
      } else {
        dataSize=BlockCache.getBlockSize();
      }
      // A read crossing the block end copies only the rest of the first block. Offset 952 and
      // length 100 copy 72 bytes here and 28 from the next block.
      if ((bufferOffset + length) > BlockCache.getBlockSize()) {
        copyLength = BlockCache.getBlockSize() - bufferOffset;
      } else {
        copyLength = length;
      }
      for(long key=numberOfFirstKey; key<=numberOfLastKey; ) {
        // Key is the prefix followed by the block index, so offset 2048 with 1024-byte blocks
        // yields prefix plus 2.
        String keyName = prefixKeyCode+key/BlockCache.getBlockSize();
        block = blockCache.get(keyName);

        // On a miss the whole block is read from its start offset and stored, so later reads of
        // the same block can find it.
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
        // Later blocks start at offset 0 and copy the smaller of the bytes left and one block.
        copyLength = remainBytesToRead<=BlockCache.getBlockSize()?remainBytesToRead:BlockCache.getBlockSize();
        // A block ending before the file end is read in full. Otherwise only fileSize minus its
        // offset is read, e.g. 2500 - 2048 = 452.
        if ((key+BlockCache.getBlockSize())<fileSize) {
          dataSize=BlockCache.getBlockSize();
        } else {
          dataSize=(int) (fileSize-key);
        }
      }
    }

  }
}
