package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.indexer.IndexWriterContainer;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lock file updater.
 * Class creates a file called lock.upd.
 * This file contains the servers unique identifier and once created a thread keeps updating
 * the modification time of lock.upd periodically. Another server can check this file
 * and, if it is changed or its content no longer matches its own identifier, stop using
 * the same index.
 */
public class LockFileUpdater
{
    /** Name of this class. */
    private static String s_className = LockFileUpdater.class.getName();

    /** s_logger for this class. */
    private final static Logger s_logger = Logger.getLogger(s_className);

    /**
     * Full path of lock.upd inside the directory given to the constructor; both the updater thread
     * and the checks read this same path.
     */
    private String updaterFileName = null;

    /** Thread updating the lock file. */
    private LockUpdater updater = null;
    
    /** Unique identifier of this server. */
    private String identifier;
    
    /** Time to wait for file to actually be written.  */
    private final static long TIME_TO_WAIT = 10000;

    /**
     * Constructor for LockFileUpdater.
     * @param dirPath directory path containing the lock update file.
     */
    public LockFileUpdater(final String dirPath) 
    {
        // The separator comes from File, so the path is built the platform's way; a directory path
        // that already ends in a separator gets a doubled one, which most file systems accept.
        this.updaterFileName = dirPath + File.separator + "lock.upd";
        // The identifier is taken once here; the writer thread and checkFileValue compare against
        // this same value for the lifetime of the object.
        this.identifier = InyoUtil.getIdentifier();
    }
    

    /**
     * Start updating lock.upd file.
     * @param indexWriterContainer writer container
     */
    public void startLockUpdate(IndexWriterContainer indexWriterContainer) throws IndexerException
    {
        // Calling this twice starts a second thread and drops the reference to the first, so stop
        // would then stop only the newer one.
        this.updater = new LockUpdater(indexWriterContainer);
        this.updater.start();
    }

    /**
     * Stop the lock updater thread.
     */
    public synchronized void stop()
    {
        if (this.updater != null) 
        {
            // The flag is cleared before the interrupt so that a thread woken from its sleep sees
            // m_running false and leaves the loop instead of sleeping again.
            this.updater.stopUpdater();
            this.updater.interrupt();
            try
            {
                if (s_logger.isLoggable(Level.FINER)) 
                {
                    s_logger.log(Level.FINER,
                                 "Deleting lock update file: "
                                     + this.updaterFileName);
                }

                // Deleting the file lets isLockUpdated on another server return false at once
                // instead of waiting out TIME_TO_WAIT; the thread is not joined, so it could touch
                // the file one more time while this runs.
                FileUtils.deleteFile(this.updaterFileName);

                if (s_logger.isLoggable(Level.FINER)) 
                {
                    s_logger.log(Level.FINER,
                                 "Lock update file deleted: "
                                     + this.updaterFileName);
                }
            } catch (ExtendedException e) 
            {
                if (s_logger.isLoggable(Level.WARNING)) 
                {
                    s_logger.log(Level.WARNING,
                                 "Lock update file NOT successfully deleted: "
                                     + this.updaterFileName + ": "
                                     + ExtendedException.getFormattedText(e));
                }
            }

            // Clearing the field makes a second stop call a no-op.
            this.updater = null;
        }
    }


    /** 
     * Checks if lock is updated periodically by this or any other server with same configuration.
     * The modification time of the lockfile is watched for up to TIME_TO_WAIT milliseconds. If it changes,
     * this or any other server with the same configuration is updating the same index.
     * If lockfile does not exist it is all right to proceed.
     * 
     * @return true if any other server is running
     */
    public boolean isLockUpdated()
    {
        File lockUpdateFile = new File(this.updaterFileName);
        
        // With no lock file nobody is taken to be updating the index, so the caller may proceed
        // without waiting.
        if(lockUpdateFile.exists())
        {
            long initialLastModified = lockUpdateFile.lastModified();
            boolean updatedServerDetected = false;
            // The watch lasts about TIME_TO_WAIT, 10000 ms, in one-second steps, so at most about
            // ten polls; the writer touches the file every 3000 ms, so a live writer should show
            // up within the window.
            long timeToStopTrying = System.currentTimeMillis() + TIME_TO_WAIT;
            
            while (System.currentTimeMillis() < timeToStopTrying)
            {
                try
                {
                    // An interrupt only cuts one step short; the deadline still bounds the loop.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // this is ok.
                }
                
                long lastModified = lockUpdateFile.lastModified();
                
                // Any difference counts, including a clock moving backwards; only equality means
                // the file was left alone for the whole window.
                if(lastModified != initialLastModified)
                {
                    updatedServerDetected = true;
                    break;
                }
            
            }
            return updatedServerDetected;
        }

        // lock file does not exist.
        return false;
    }
    
    /**
     * Internal thread that creates the lock file and keeps its modification time updated.
     */
    class LockUpdater extends Thread
    {

        /** time in milliseconds between each file update. */
        private final static int UPDATE_TIME = 3000;
        
        /** how often to check run time. */
        private final static int CHECK_LAST_RUN_TIME = 500;

        /** Whether the updater keeps running. */
        private volatile boolean m_running = true;

        /** File that lock is updated in. */
        private File lockUpdateFile;

        /** Container for indexwriter. */
        private IndexWriterContainer indexWriterContainer;
        
        /** last time update ran sucessfully. */
        private long lastUpdateTime;

        /**
         * Constructor for LockUpdater.
         */
        public LockUpdater(IndexWriterContainer indexWriterContainer)
        {
            this.indexWriterContainer = indexWriterContainer;
        }

        /**
         * stop the updater.
         *
         */
        public void stopUpdater()
        {
            this.m_running = false;
        }

        /**
         * thread run method for updating lock file.
         */
        public void run()
        {
            // Runs on the updater thread, so file creation failures are logged here and not thrown
            // to startLockUpdate.
            this.lockUpdateFile = new File(updaterFileName);

            OutputStreamWriter lockUpdateFileWriter = null;

            try
            {
                if (s_logger.isLoggable(Level.FINER)) 
                {
                    s_logger.log(Level.FINER,
                                 "Creating lock update file: "
                                     + updaterFileName);
                }

                // The return value is ignored: an existing file is simply overwritten by the
                // writer below, which replaces an older identifier with this server's.
                this.lockUpdateFile.createNewFile();

                if (s_logger.isLoggable(Level.FINER)) 
                {
                    s_logger.log(Level.FINER,
                                 "Lock update file created: "
                                     + updaterFileName);
                }

                lockUpdateFileWriter = new OutputStreamWriter(
                                                              new FileOutputStream(
                                                                                   this.lockUpdateFile),
                                                              "UTF-8");
                // The identifier is written without a line end; checkFileValue reads the first
                // line, which for this content is the whole identifier.
                lockUpdateFileWriter.write(identifier);
                // The first touch is measured from here, so the loop first updates the time about
                // UPDATE_TIME after creation.
                this.lastUpdateTime = System.currentTimeMillis();
            } catch (IOException e) 
            {
                if (s_logger.isLoggable(Level.SEVERE)) 
                {
                    s_logger.log(Level.SEVERE,
                                 "Lock update file NOT successfully created: "
                                     + updaterFileName + ": "
                                     + ExtendedException.getFormattedText(e));
                }

                // On failure the loop below is skipped and the thread ends, leaving no lock file
                // being updated.
                this.m_running = false;
            } finally 
            {
                if (lockUpdateFileWriter != null)
                {
                    try 
                    {
                        lockUpdateFileWriter.close();
                    } catch (IOException e)
                    {
                        if (s_logger.isLoggable(Level.WARNING)) 
                        {
                            s_logger.log(Level.WARNING,
                                         "Unable to close writer to lock update file: "
                                             + updaterFileName
                                             + ": "
                                             + ExtendedException
                                                 .getFormattedText(e));
                        }
                    }
                }
            }

            lockUpdateFileWriter = null;

            while (m_running) 
            {
                // Also checks ownership; may clear m_running, ending the loop after this pass.
                boolean update = checkLastRunTime();
                
                if(update)
                {
                    // Only the modification time is changed, the content stays as written, which
                    // is what isLockUpdated on another server watches.
                    lockUpdateFile.setLastModified(System.currentTimeMillis());
                    this.lastUpdateTime = System.currentTimeMillis();
                }
                try
                {
                    // Checking every 500 ms while updating only every 3000 ms keeps the update
                    // close to schedule without touching the file on every pass.
                    Thread.sleep(CHECK_LAST_RUN_TIME);
                }
                catch (InterruptedException e)
                {
                    // An interrupt, usually from stop, goes straight back to the loop test, which
                    // then sees m_running false.
                    continue;
                }
            }
        }
        
        /**
         * Check last run time for lock file, if last update took to long
         * verify the file content and stop lockupdater if it no longer belongs to this server. 
         */
        private boolean checkLastRunTime()
        {
            // Decides, from the time since the last touch, whether to verify ownership and whether
            // to touch the file now.
            long currentTime = System.currentTimeMillis();
            long timeFromLastUpdate = currentTime - this.lastUpdateTime;
            boolean valid = false;
            boolean update = false;
            
            // only check lock file if we should have updated time in it.
            if(timeFromLastUpdate > TIME_TO_WAIT)
            {
                valid = checkFileValue();
            }
            else
            {
                valid = true;
            }
            
             
            if(valid)
            {
                // do real update
                if(timeFromLastUpdate >= UPDATE_TIME)
                {
                    update = true;
                }
            }
            else
            {
                // if this is invalid (another node in cluster is active)
                this.indexWriterContainer.setInvalid();
                this.m_running = false;
            }
            
            return update;
        }
    }

    /** 
     * Internal method for checking the contents of the file.
     * @return true if contents is ok
     */
    private boolean checkFileValue()
    {
        // Defaults to false so that a missing, empty or unreadable file counts as not owned by
        // this server.
        boolean valid = false;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(updaterFileName), "UTF-8"));
            String line = reader.readLine();
            if(line != null)
            {
                // An exact, case-sensitive match of the first line is required; surrounding
                // whitespace makes it differ.
                if(line.equals(this.identifier))
                {
                    // valid, the file still holds this server's identifier.
                    valid = true;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            if(s_logger.isLoggable(Level.SEVERE))
            {
                s_logger.log(Level.SEVERE, "Unable to find lock update file: "
                        + this.updaterFileName + ": "
                        + ExtendedException.getFormattedText(e));
            }  
        }
        catch (IOException ioE)
        {
            if(s_logger.isLoggable(Level.SEVERE))
            {
                s_logger.log(Level.SEVERE, "Unable to read contant of lock update file: "
                        + this.updaterFileName + ": "
                        + ExtendedException.getFormattedText(ioE));
            }
        }
        finally 
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioE)
                {
                    if(s_logger.isLoggable(Level.WARNING))
                    {
                        s_logger.log(Level.WARNING, "Unable to close the reader to the lock update file: "
                                + this.updaterFileName + ": "
                                + ExtendedException.getFormattedText(ioE));
                    }
                }
            }
        }
        
        return valid;
        
    }
    
    /**
     * Checks that the lock.upd file still contains the identifier of this server.
     * If this method returns false another instance has taken over the lock file.
     * @return true if the lock file for this server is the same
     */
    public boolean isLockOfThisServer()
    {
        // Reads the file each call; a missing file returns false.
        return checkFileValue();
    }
 
}
