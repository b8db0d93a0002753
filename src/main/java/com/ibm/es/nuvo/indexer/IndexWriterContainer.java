/*
 * Wraps the Lucene index writer of one index directory and gates most operations behind a volatile
 * validity flag. The constructor runs in a fixed order: it opens the directory, creates a lock
 * file updater on the parent directory, clears a stale write.lock and refuses to go on if another
 * server holds the lock. It then opens the writer, with optional info-stream logging, and starts
 * the updater only after that, so a failed open never leaves the updater running. Indexing calls
 * delegate to the writer after ensureValid. close and shutdown close the writer, stop the updater,
 * close the log stream and force-unlock a lock left behind. The stale-lock age limit is a static
 * value loaded once and shared by all instances.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.LockFileUpdater;
import com.ibm.es.nuvo.search.SearcherFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;

/**
  * Wraps the index writer of a collection. Every operation uses the ensureValid
  * method to check whether the writer is still valid before it starts.
  *
  * Once setInvalid has been called the writer is no longer valid, so every
  * operation throws IndexerValidationException and indexing stops, letting the
  * owner close the writer and release its resources without delays.
  */
public class IndexWriterContainer {
  
  private IndexWriter localIndexWriter = null;
  private LockFileUpdater updater = null;
  /**
   * Volatile so that a setInvalid call from another thread is seen by the next ensureValid in the
   * indexing thread.
   */
  private volatile boolean valid;
  private String dirPath = null;
  
  private static String s_className = IndexWriterContainer.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);
  
  /**
   * Set only when indexer logging is enabled, and close and shutdown close it if present.
   */
  private PrintStream output = null;
  
  /**
   * Stale write.lock age limit in minutes, shared by all instances. The value -1 means it is not
   * loaded yet, and getMaxIndexWriteLockMin fills it on first use.
   */
  private static int maxIndexWriteLockMin = -1;
  
  public IndexWriterContainer(String dirPath, IndexWriterConfig iwc) 
      throws IndexerException, InterruptedException, IOException {
    valid = true;
    this.dirPath = dirPath;
    // Parent of the index directory, used for the lock file updater. For example, dirPath
    // /data/col1/index/v1 gives /data/col1/index here, and the collection name used for logging
    // becomes col1.
    String path = new File(dirPath).getParent();
    FSDirectory directory = SearcherFactory.createDirectory(new File(dirPath));

    updater = new LockFileUpdater(path);

    // Stale lock removal runs first, so a lock left by a crash that is old enough to clear is not
    // then reported as held by another server.
    removeAnyObsoleteWriteLock(dirPath, directory);
    
    // On refusal the task error is recorded against dirPath before the exception is thrown, and
    // the writer is never opened.
    if (checkLockByOtherServer(directory)) {
      Message msg = new Message("I0012E.INDEXER_IS_LOCKED_BY_OTHER_SERVER_AND_NOT_UPDATED");
      msg.addArgument(dirPath);
      msg.setType(IMessage.MessageType.TASK_ERROR);
      IndexerException e = new IndexerException(msg);
      GlobalSystem.getSingleInstance().setTaskError(dirPath, msg, e);
      throw e;
    }
    try {
      localIndexWriter = new IndexWriter(directory, iwc);
      if (CFG.System().getEnableIndexerLogging()) {
        String collectionName = new File(new File(path).getParent()).getName();
        output = new PrintStreamWrapper("UTF-8", collectionName);
        localIndexWriter.setInfoStream(output);
      }
    } catch (LockObtainFailedException ex) {
      s_logger.log(Level.SEVERE, "Unable to open indexWriter on collection: " + dirPath +
        ", Lock obtain Failed");
      throw new IndexerLockedException(ex);
    }
    
    // Start updating the server name lock file
    updater.startLockUpdate(this);  
  }
  
  /**
   * Reports true only when the index is locked, the updater says the lock file is not being
   * updated, and the lock belongs to another server. A lock of this server that is no longer
   * updated is released here. A locked index whose lock file is still being updated returns false,
   * so the constructor goes on to open the writer.
   */
  private boolean checkLockByOtherServer(FSDirectory directory) throws IOException {
    if (IndexWriter.isLocked(directory) && !updater.isLockUpdated()) {
      if (updater.isLockOfThisServer())
        IndexWriter.unlock(directory);
      else
        return true;
    }
    return false;
  }
  
  /**
   * Clears a write.lock that no live writer uses. A reader counts documents, waits five seconds
   * and checks that the index is still current with the same count, and failing to open the reader
   * also counts as idle. The lock file must then be older than the configured limit: 60 minutes
   * gives 3,600,000 ms, so a lock modified 90 minutes ago qualifies. Removal escalates from unlock
   * to clearLock to deleting the file, each step only while the index is still locked.
   */
  private void removeAnyObsoleteWriteLock(String dirPath, FSDirectory directory) 
      throws IndexerException {
    // Ideally write.lock should be removed at system exit time but in case the JVM crashes,
    // write.lock is not removed. Detect this case at startup and remove obsolete write.lock
    maxIndexWriteLockMin = getMaxIndexWriteLockMin();
    try {
      if (IndexWriter.isLocked(directory)) { // check for lock first
        boolean cleanupLock = false;
        IndexReader ir = null;
        try {
          ir = IndexReader.open(directory);
          int numDocs = ir.numDocs();
          
          try {
            Thread.sleep(5*1000);  // sleep 5 seconds so we can be sure no indexers active
          } catch (InterruptedException e) {
            // this doesn't really interrupt the flow, just want to give another writer enough time to change the index
          }
          
          // A changed document count or a reader that is no longer current means another writer is
          // active, so the lock is kept.
          if (ir.isCurrent() && numDocs == ir.numDocs()) {
            cleanupLock = true;
          } 
        } catch (Exception e) {
          // if exception in opening IndexReader; there should be no other writer, so clean up the lock
          cleanupLock = true;
        } finally {
          if (ir != null) {
            try {
              ir.close();
            } catch (IOException e) {
              s_logger.log(Level.FINE,
                  "IndexReader.close failed in cleanupObsoleteWriteLock: " + e.getMessage());
            }
          }
        }
        if (cleanupLock) {
          File file = new File(dirPath + File.separator + "write.lock");
          if (file.exists()) {
            long age = file.lastModified();
            // lastModified returns 0 when the time cannot be read, so the age check is skipped and
            // the lock is kept.
            if (age == 0) {
              s_logger.log(Level.FINE,
                "Check for obsolete index lock failed, unable to retrieve lastModified time in"+
                " to complete the check.");
            } else {
              if (System.currentTimeMillis() - age > maxIndexWriteLockMin*60*1000) {
                try {
                  IndexWriter.unlock(directory);  // in most cases this surely should not be doing anything!
                } catch (Exception e) {
                  s_logger.log(Level.FINE,
                      "IndexWriter.unlock failed in cleanupObsoleteWriteLock: " + e.getMessage());
                }
                if (IndexWriter.isLocked(directory)) {
                  if (directory.fileExists("write.lock")) {
                    try {
                      directory.clearLock(IndexWriter.WRITE_LOCK_NAME);
                    } catch (Exception e) {
                      s_logger.log(Level.FINE,
                          "FSDirectory.clearLock failed in cleanupObsoleteWriteLock: " + e.getMessage());
                    }
                    if (IndexWriter.isLocked(directory)) {
                      if (file.exists()) {
                        try {
                          file.delete();
                        } catch (Exception e) {
                          s_logger.log(Level.FINE,
                              "File.delete failed in cleanupObsoleteWriteLock: " + e.getMessage());
                        }
                        if (IndexWriter.isLocked(directory)) {  
                          // all efforts to remove it have failed
                          Message msg = new Message("I0074E.FAILED_TO_DELETE_OBSOLETE_WRITE_LOCK");
                          msg.addArgument(dirPath);
                          msg.setType(IMessage.MessageType.TASK_ERROR);
                          IndexerException e = new IndexerException(msg);
                          GlobalSystem.getSingleInstance().setTaskError(dirPath, msg, e);
                          throw e;
                        }
                      }
                    }
                  }
                }
                s_logger.log(Level.INFO, "Obsolete " + IndexWriter.WRITE_LOCK_NAME + " in "
                    + dirPath + " (likely result of an earlier non-gracefully terminated server " 
                    + "or JVM crash) has been removed.");
              }
            }
          }
        }
      }
    } catch (IndexerException ie) {
      // Rethrown so the broad catch below, which only logs, cannot swallow the failure to delete
      // the lock. Any other exception is logged and lets the constructor continue.
      throw ie;
    } catch (Exception e) {  // catching a broad exception to ensure we don't interrupt here
      s_logger.log(Level.WARNING,
        "Unexpected exception occurred in cleanupObsoleteWriteLock: " + e.getMessage());
    }
  }
  
  /**
   * Every public operation except close and setInvalid calls this first. Once valid is false it
   * throws IndexerValidationException naming dirPath.
   */
  private void ensureValid() throws IndexerValidationException {
    if (!valid) {
      throw new IndexerValidationException(dirPath);
    }    
  }
  
  /**
   * One-way: nothing resets valid to true, so after this call the container can only be closed.
   */
  public void setInvalid() {
    valid = false;
  }
  
  /**
   * The document methods are thin delegates to the writer and add only the validity check.
   */
  public void addDocument(Document d) throws CorruptIndexException, IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.addDocument(d);
  }
  
  public void addDocument(Document d, Analyzer a) throws CorruptIndexException, IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.addDocument(d, a);
  }

  public void updateDocument(Term t, Document d) throws CorruptIndexException, IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.updateDocument(t, d);
  }
  
  public void updateDocument(Term t, Document d, Analyzer a) throws CorruptIndexException, IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.updateDocument(t, d, a);
  }

  public void deleteDocuments(Term term) throws CorruptIndexException, IOException, IndexerValidationException{
    ensureValid();
    localIndexWriter.deleteDocuments(term);
  }
  
  public void deleteDocuments(Term[] terms) throws CorruptIndexException, IOException, IndexerValidationException{
    ensureValid();
    localIndexWriter.deleteDocuments(terms);
  }
    
  public void deleteDocuments(Query query) throws IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.deleteDocuments(query);
  }
  
  /**
   * Later calls on the returned writer are not checked against the validity flag.
   */
  public IndexWriter getLocalIndexWriter() throws IndexerValidationException {
    ensureValid();
    return localIndexWriter;
  }

  // this is similar to close method below, except that it does not wait for merges
  // and logs messages specific to shutdown
  public void shutdown() throws CorruptIndexException, IOException, IndexerValidationException {
    // Closes without waiting for merges and stops the updater through stopLockUpdate, which checks
    // validity again. A corrupt index is logged and rethrown after the cleanup in the finally
    // block.
    ensureValid();
    Directory indexDir = localIndexWriter.getDirectory();
    try {
      localIndexWriter.close(false);
    } catch (CorruptIndexException cie) {
      // log & display all warning for this case
      s_logger.log(Level.WARNING, "Corrupt index detected when closing index on shutdown: " + cie.getMessage());
      throw cie;
    } finally {
      stopLockUpdate();
      if (output != null) {
        output.close();
      }
      try {        
        // If the writer left the lock behind, one forced unlock is tried. Failures are only
        // logged, so any exception already in flight is not replaced.
        if (IndexWriter.isLocked(indexDir)) {          
          s_logger.log(Level.WARNING, "Closed index is not unlocked on shutdown - attempting to unlock: " + dirPath);
          IndexWriter.unlock(indexDir);
          if (IndexWriter.isLocked(indexDir)) {
            s_logger.log(Level.WARNING, "Failed to unlock index on shutdown: " + dirPath);
          } else {
            s_logger.log(Level.FINER, "Index successfully unlocked.");
          }
        }
      } catch (Exception e) {
        s_logger.log(Level.WARNING, "Failure occurred on shutdown checking index lock status or unlocking a closed index: " + e.getMessage());          
      }
    }
  }

  /**
   * There is no ensureValid here, so an invalidated container can still be closed and release its
   * resources. stopUpdater is used for the same reason.
   */
  public void close(boolean waitForMerges) throws CorruptIndexException, IOException, IndexerValidationException {
    Directory indexDir = localIndexWriter.getDirectory();
    try {
      localIndexWriter.close(waitForMerges);
    } catch (CorruptIndexException cie) {
      // log & display all warning for this case
      s_logger.log(Level.WARNING, "Corrupt index detected when closing index: " + cie.getMessage());
      throw cie;
    } finally {
      stopUpdater();
      if (output != null) {
        output.close();
      }
      try {        
        if (IndexWriter.isLocked(indexDir)) {
          s_logger.log(Level.WARNING, "Closed index is not unlocked - attempting to unlock: " + dirPath);
          IndexWriter.unlock(indexDir);
          if (IndexWriter.isLocked(indexDir)) {
            s_logger.log(Level.WARNING, "Failed to unlock index: " + dirPath);
          } else {
            s_logger.log(Level.FINER, "Index successfully unlocked.");
          }
        }
      } catch (Exception e) {
        s_logger.log(Level.WARNING, "Failure occurred checking index lock status or unlocking a closed index: " + e.getMessage());    
      }
    }
  }
  
  /**
   * Public variant that requires a valid container. Clearing the field makes a second call do
   * nothing.
   */
  public void stopLockUpdate() throws IndexerValidationException {
    ensureValid();
    if (updater != null) {
      updater.stop();
      updater = null;
    }
  }
  
  /**
   * Unchecked variant for close, which must work after setInvalid.
   */
  private void stopUpdater() {
    if (updater != null) {
      updater.stop();
      updater = null;
    }
  }
  
  public void commit() throws CorruptIndexException, IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.commit();
  }
  
  /**
   * The target segment count is the size in MB divided by the merge factor with integer division,
   * then divided by the maximum merge size, truncated and raised to at least 1. For example, 10240
   * MB with factor 10 and 512 MB gives 1024 / 512 = 2 segments. The cast requires the writer's
   * config to use LogByteSizeMergePolicy.
   */
  public void optimize() throws IOException, IndexerValidationException {
    ensureValid();
    
    // Estimate the target segment count from the index size and the merge policy
    LogByteSizeMergePolicy lmp = (LogByteSizeMergePolicy)localIndexWriter.getConfig().getMergePolicy();
    long indexSizeMB = InyoUtil.getFolderSpace(new File(dirPath), true)/1024/1024;
    int numSegments = (int)((indexSizeMB/lmp.getMergeFactor())/lmp.getMaxMergeMB());
    if (numSegments < 1)
      numSegments = 1;
    
    // Optimize
    localIndexWriter.forceMerge(numSegments, true);
    
    // Commit the optimize
    localIndexWriter.commit();
  }

  /**
   * Lucene rollback discards changes since the last commit and closes the writer.
   */
  public void abort() throws IOException, IndexerValidationException {
    ensureValid();
    localIndexWriter.rollback();
  }
  
  /**
   * Loads the limit once. A configured value below 1, or any failure reading it, falls back to 60
   * minutes, and later calls return the cached value.
   */
  private static int getMaxIndexWriteLockMin() {
    if (maxIndexWriteLockMin < 0) {
      try {
        maxIndexWriteLockMin = CFG.System().getMaxIndexWriteLockMin();
        if (maxIndexWriteLockMin < 1) {
          s_logger.log(Level.SEVERE, "Invalid maxIndexWriteLockMin value " + maxIndexWriteLockMin
            + ", resetting to default of 60 minutes");
          maxIndexWriteLockMin = 60;
        }
        if (s_logger.isLoggable(Level.FINE))
          s_logger.log(Level.FINE, "Read maxIndexWriteLockMin=" + maxIndexWriteLockMin);
      } catch (Exception e) {
        s_logger.log(Level.SEVERE, "Failed checking maxExtractedDocumentSizeBytes, please " +
          "check this setting in config.xml file, resetting to default of 60 minutes: " + 
          ExtendedException.getFormattedText(e));
        maxIndexWriteLockMin = 60;  // default to 60 mins if the above fails for some reason
      }
    }
    return maxIndexWriteLockMin;
  }
}
