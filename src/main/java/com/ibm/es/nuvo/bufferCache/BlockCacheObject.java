/*
 * Holds one cached block of bytes with its key, an optional collection id and the time it was last
 * used. Reading the buffer through getBuffer refreshes that time, and callers can also set it
 * directly.
 */
package com.ibm.es.nuvo.bufferCache;

import java.util.concurrent.atomic.AtomicInteger;

public class BlockCacheObject  {
  private final byte[] blockBuffer;
  private long lastUseTime;
  private AtomicInteger numberOfRequests = new AtomicInteger(1);
  private final String key;
  private final String collectionId;

  /**
   * Leaves the collection id null.
   */
  public BlockCacheObject(String key, byte[] buffer) {
    this.key = key;
    this.blockBuffer = buffer;
    this.lastUseTime = System.currentTimeMillis();
    collectionId = null;
  }

  public BlockCacheObject(String key, byte[] buffer, String collection) {
    this.key = key;
    this.blockBuffer = buffer;
    this.lastUseTime = System.currentTimeMillis();
    collectionId = collection;
  }

  public String getCollectionId() {
    return collectionId;
  }

  /**
   * Each read refreshes the last-use time. The returned array is the stored one, not a copy.
   */
  public byte[] getBuffer() {
    this.lastUseTime = System.currentTimeMillis();
    return blockBuffer;
  }

  public long getLastUseTime() {
    return lastUseTime;
  }

  public String getKey() {
    return key;
  }

  public void setLastUseTime(long lastUseTime) {
    this.lastUseTime = lastUseTime;
  }
  public void setLastUseTime() {
    this.lastUseTime = System.currentTimeMillis();
  }


  public int getNumberOfRequests() {
    return numberOfRequests.get();
  }

}
