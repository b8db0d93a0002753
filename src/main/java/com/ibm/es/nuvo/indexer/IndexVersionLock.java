/*
 * Tracks a lock on one index version. The lock is backed by a marker file named after the version
 * with a .wdg suffix inside a collection directory, and the object also holds timestamps in memory
 * and two expiry flags. Creation and expiration times both start at construction, and
 * resetExpirationTime moves only the expiration time to now. writeToFile creates or overwrites the
 * marker, and isFileReadable tests whether it can still be opened and read. The flags change only
 * through their setters, so callers decide when a lock becomes a candidate or expired.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexVersionLock {
  
  private long version;
  private long creationTime = System.currentTimeMillis();
  /**
   * Starts equal to creationTime, so until resetExpirationTime is called both getters return the
   * same instant.
   */
  private long expirationTime = creationTime;
  private boolean expired = false;
  private boolean expiredCandidate = false;
  
  private File versionLockerFile;
  private static String s_className = IndexVersionLock.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);
  
  public IndexVersionLock(String pathCollection, long version) {
    this.version = version;
    // For example, version 42 under collection path /c gives the file /c/42.wdg.
    versionLockerFile = new File(pathCollection, version + ".wdg");
  }
  
  public long getCreationTime() {
    return creationTime;
  }
  
  public long getExpirationTime() {
    return expirationTime;
  }
  
  public void resetExpirationTime() {
    expirationTime = System.currentTimeMillis();
  }
  
  public boolean isExpired() {
    return expired;
  }
  
  public boolean isExpiredCandidate() {
    return expiredCandidate;
  }
  
  public long getVersion() {
    return version;
  }
  
  public File getVersionLockerFile() {
    return versionLockerFile;
  }

  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public void setExpiredCandidate(boolean expiredCandidate) {
    this.expiredCandidate = expiredCandidate;
  }
  
  public void writeToFile() throws Exception {
    OutputStreamWriter versionLockerWriter = null;
    
    try {
      versionLockerWriter = 
        new OutputStreamWriter(new FileOutputStream(versionLockerFile), "UTF-8");
      // The content is fixed text, and isFileReadable checks only that the file opens and one read
      // succeeds.
      versionLockerWriter.write("IndexCommitLock");
    }
    finally {
      if (versionLockerWriter != null)
        versionLockerWriter.close();
    }
  }
  
  public boolean isFileReadable() {
    boolean res = false;
    
    InputStreamReader versionLockerReader = null;
    
    try {
      versionLockerReader = 
        new InputStreamReader(new FileInputStream(versionLockerFile), "UTF-8");
      // Reads at most one character. Reaching end of file still counts, so an empty existing file
      // yields true, while a missing or unreadable file throws and yields false.
      versionLockerReader.read();
      res = true;
    }
    catch (Exception e) {
      if (s_logger.isLoggable(Level.FINER))
        s_logger.log(Level.FINER, "IndexVersionLock failed reading file " + versionLockerFile.getAbsolutePath() + ": " + 
                   ExtendedException.getFormattedText(e));
    }
    finally {
      if (versionLockerReader != null) {
        try {
          versionLockerReader.close();
        }
        catch (IOException e1) {
          // ignore this exception
        }
      }
    }
    
    return res;
  }
  
  @Override
  public String toString() {
    return (versionLockerFile != null ? versionLockerFile.getAbsolutePath(): version) + ", creationTime=" +
    XMLLogRecordFormatter.getISO8601Date(creationTime) + ", expirationTime=" +
    XMLLogRecordFormatter.getISO8601Date(expirationTime) + ", expiredCandidate=" + expiredCandidate + ", expired=" + expired;
  }
}
