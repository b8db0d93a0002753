package com.ibm.es.nuvo.bufferCache;

import com.ibm.ecmts.common.config.api.AllSystemProperties;
import com.ibm.ecmts.common.config.api.CFG;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The server-wide cache of index file blocks read through the cached Lucene directories, least
 * recently used blocks dropped first.
 * <p>
 * A block starts at a multiple of the block size of its file; its key is the code of the file
 * ({@link #getFileNameCode(String, String)}) followed by the block number. Sizes come from the
 * system configuration (blockCacheSizeMB, blockCacheBlockSizeKB).
 */
public class BlockCache
{
    private static final String s_className = BlockCache.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    private static final int DEFAULT_BLOCK_SIZE_KB = 8;
    private static final long DEFAULT_CACHE_SIZE_MB = 64;

    private static volatile BlockCache instance = null;
    private static volatile int blockSize = 0;

    private final long maxBytes;
    private long usedBytes = 0;
    private long hits = 0;
    private long misses = 0;
    private final LinkedHashMap<String, BlockCacheObject> blocks = new LinkedHashMap<String, BlockCacheObject>(1024, 0.75f, true);
    private final Map<String, String> collectionOfFileCode = new ConcurrentHashMap<String, String>();

    private BlockCache(long maxBytes)
    {
        this.maxBytes = maxBytes;
    }

    /**
     * @return the cache, or null when no cached directory has started it yet
     */
    public static BlockCache getInstance()
    {
        return instance;
    }

    /**
     * Starts the cache on first use and returns it.
     */
    public static synchronized BlockCache init()
    {
        if (instance == null)
        {
            Long sizeMB = null;
            try
            {
                sizeMB = CFG.System().getBlockCacheSizeMB();
            }
            catch (RuntimeException e)
            {
                s_logger.warning("Block cache size not configured, using " + DEFAULT_CACHE_SIZE_MB + " MB: " + e);
            }
            long size = ((sizeMB == null || sizeMB <= 0) ? DEFAULT_CACHE_SIZE_MB : sizeMB) * 1024 * 1024;
            instance = new BlockCache(size);
            s_logger.info("Block cache started: " + size + " bytes in blocks of " + getBlockSize() + " bytes");
        }
        return instance;
    }

    /**
     * @return the size of a block in bytes
     */
    public static int getBlockSize()
    {
        if (blockSize == 0)
        {
            Integer sizeKB = null;
            try
            {
                AllSystemProperties system = CFG.System();
                sizeKB = system.getBlockCacheBlockSizeKB();
            }
            catch (RuntimeException e)
            {
                // the default below
            }
            blockSize = ((sizeKB == null || sizeKB <= 0) ? DEFAULT_BLOCK_SIZE_KB : sizeKB) * 1024;
        }
        return blockSize;
    }

    /**
     * @return the file position where the block holding the given position starts
     */
    public static long getCacheKeyFromPosition(long position)
    {
        return (position / getBlockSize()) * getBlockSize();
    }

    /**
     * @param endPosition the position just after the last byte of a read
     * @return the start of the block holding the last byte of the read
     */
    public static long getCacheLastKeyFromPosition(long endPosition)
    {
        return getCacheKeyFromPosition(Math.max(0, endPosition - 1));
    }

    /**
     * @return the key prefix of a file: a digest of its collection and path
     */
    public String getFileNameCode(String collectionId, String path) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash = digest.digest((collectionId + '\u0000' + path).getBytes(StandardCharsets.UTF_8));
        StringBuilder code = new StringBuilder(hash.length * 2 + 1);
        for (byte b : hash)
        {
            code.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        code.append('_');
        collectionOfFileCode.put(code.toString(), collectionId);
        return code.toString();
    }

    /**
     * @return the cached block, or null
     */
    public synchronized byte[] get(String key)
    {
        BlockCacheObject block = blocks.get(key);
        if (block == null)
        {
            misses++;
            return null;
        }
        hits++;
        return block.getBuffer();
    }

    public synchronized void add(String key, byte[] block)
    {
        int separator = key.indexOf('_');
        String collectionId = (separator < 0) ? null : collectionOfFileCode.get(key.substring(0, separator + 1));
        BlockCacheObject old = blocks.put(key, new BlockCacheObject(key, block, collectionId));
        if (old != null)
        {
            usedBytes -= old.getBuffer().length;
        }
        usedBytes += block.length;
        Iterator<BlockCacheObject> eldest = blocks.values().iterator();
        while (usedBytes > maxBytes && eldest.hasNext())
        {
            usedBytes -= eldest.next().getBuffer().length;
            eldest.remove();
        }
    }

    /**
     * @return how many blocks the cache holds at most
     */
    public long getCacheSize()
    {
        return maxBytes / getBlockSize();
    }

    /**
     * @return the share of the cache's blocks in use, 0 to 1
     */
    public synchronized double getRatioItemsInCache()
    {
        long size = getCacheSize();
        return (size == 0) ? 0 : (double) blocks.size() / size;
    }

    public synchronized String getBlockCacheState()
    {
        return "Block cache: " + blocks.size() + " blocks of " + getBlockSize() + " bytes, " + usedBytes
            + " of " + maxBytes + " bytes used, " + hits + " hits, " + misses + " misses";
    }

    public synchronized void clear()
    {
        blocks.clear();
        usedBytes = 0;
    }

    /**
     * Drops the blocks of the files of a collection.
     */
    public synchronized void deleteCollectionBuffered(String collectionId)
    {
        if (collectionId == null)
        {
            return;
        }
        Iterator<BlockCacheObject> it = blocks.values().iterator();
        while (it.hasNext())
        {
            BlockCacheObject block = it.next();
            if (collectionId.equals(block.getCollectionId()))
            {
                usedBytes -= block.getBuffer().length;
                it.remove();
            }
        }
        collectionOfFileCode.values().removeIf(collectionId::equals);
    }
}
