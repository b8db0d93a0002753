/*
 * Keeps the modification time of the root logger's active log files current while they are written
 * to. The constructor finds the root logger, wraps each root FileHandler's filter in a
 * FilterWrapper that raises a flag whenever a record passes, and starts a daemon thread when the
 * interval is nonzero and this class's logger accepts SEVERE. Every interval that thread adopts
 * newly added file handlers, takes and clears each wrapper's flag, and for flagged handlers
 * rereads and rewrites the file's first byte under the handler's lock. Handler-to-file pairs live
 * in a weak map touched only by the constructor, before the thread starts, and by that thread.
 */
package com.ibm.es.nuvo.logging;

import com.ibm.es.nuvo.common.ExtendedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Periodically updates the modified time of the active (currently being
 * written to) log files of the root logger's file handlers, for those files
 * that have been written to since the last update.
 */
public class LogFileModifiedTimeUpdater implements Runnable
{
    /**
     * Logger for this class's own messages; the constructor also climbs from it to find the root
     * logger.
     */
    private final static Logger s_logger = Logger.getLogger(LogFileModifiedTimeUpdater.class.getName());
    
    /**
     * Weak keys let a handler dropped elsewhere be collected with its entry. Not synchronized: the
     * constructor fills it before start(), which orders those writes before the thread's reads.
     */
    private final Map<FileHandler, File> fileHandlerMap = new WeakHashMap<FileHandler, File>();
    private final long timeToWaitBetweenUpdates;
    private final Logger rootLogger;
    /**
     * One-byte direct buffer reused by every update; only the updater thread uses it, so it needs
     * no locking.
     */
    private final ByteBuffer temporaryByteBuffer = ByteBuffer.allocateDirect(1);
    private volatile boolean isRunning = true;
    
    /**
     * Takes the interval in seconds; zero disables the updater.
     */
    public LogFileModifiedTimeUpdater(final long timeToWaitBetweenUpdates)
    {
        // For example, 300 seconds becomes 300000 milliseconds.
        this.timeToWaitBetweenUpdates = timeToWaitBetweenUpdates * 1000;    // Multiplying by 1000 to convert the parameter from seconds to milliseconds.
        
        Logger logger = s_logger.getParent();
        Logger previousLogger = s_logger; // The root logger is the first logger in the hierarchy for which the getParent() method returns null.
        
        // Stops at the logger whose parent is null; if s_logger has no parent it is itself the
        // root.
        while(logger != null)
        {
            previousLogger = logger;
            logger = logger.getParent();
        }
        
        rootLogger = previousLogger;
        
        // Zero means no thread and no filter wrapping; only a FINER message records that.
        if(this.timeToWaitBetweenUpdates == 0)
        {
            if(s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer("Log file timestamp updater interval is not activated.");
            }
        }
        else if(s_logger.isLoggable(Level.SEVERE))
        {
            // The thread starts only when this logger accepts SEVERE, so setting its level to OFF
            // disables the updater too. Handlers already on the root are adopted here, before the
            // thread starts.
            final Handler[] handlers = rootLogger.getHandlers();
            
            for(final Handler handler : handlers)
            {
                // Only FileHandler instances, subclasses included, have a file to touch; other
                // handlers are skipped.
                if(handler instanceof FileHandler)
                {
                    addFileHandlerToMapIfNeeded((FileHandler)handler);
                }
            }
            
            final Thread logFileModifiedTimeUpdaterThread = new Thread(this);
            logFileModifiedTimeUpdaterThread.setName("Log Files Modified Time Updater Thread");
            // Daemon so this thread never keeps the JVM from exiting.
            logFileModifiedTimeUpdaterThread.setDaemon(true);
            logFileModifiedTimeUpdaterThread.start();
            
            if(s_logger.isLoggable(Level.FINE))
            {
                s_logger.fine("Log file timestamp updater interval is set to " + (this.timeToWaitBetweenUpdates / 1000) + " seconds.");
            }
        }
    }

    /**
     * Adopts a handler once by finding its file and wrapping its current filter. If the file can't
     * be determined nothing is stored or wrapped, so the next cycle tries again and warns again.
     */
    private void addFileHandlerToMapIfNeeded(final FileHandler fileHandler)
    {
        if(fileHandlerMap.containsKey(fileHandler) == false)
        {
            final File file = getFileFromFileHandler(fileHandler);
            
            if(file != null)
            {
                // The wrapper delegates to the handler's existing filter, which may be null, so
                // what the handler accepts is unchanged; it only adds the written-since-last-check
                // flag.
                fileHandler.setFilter(new FilterWrapper(fileHandler.getFilter()));
                // Since the handler stays in the map afterwards, a filter later replaced through
                // setFilter is not wrapped again, and run() then warns on every cycle.
                fileHandlerMap.put(fileHandler, file);
            }
        }
    }

    /**
     * Reads the String field named fileName declared on FileHandler by reflection; returns null
     * after a warning if the field is absent or unreadable, or if its value is null or empty.
     */
    private File getFileFromFileHandler(final FileHandler fileHandler)
    {
        String fileName = null;
        
        try
        {
            final Field fileNameField = FileHandler.class.getDeclaredField("fileName");
            // Lifts access checks so get() can read the field even when it is not public.
            fileNameField.setAccessible(true);
            fileName = (String)fileNameField.get(fileHandler);
            
            if((fileName != null) && (fileName.equals("") == false))
            {
                return new File(fileName);
            }
            else
            {
                s_logger.warning("While initializing the log file timestamp updater, the file name could not be determined.");
            }
        }
        catch(SecurityException se)
        {
            s_logger.warning("An exception was encountered while initializing the log file timestamp updater: " + ExtendedException.getFormattedText(se));
        }
        catch(NoSuchFieldException nsfe)
        {
            s_logger.warning("An exception was encountered while initializing the log file timestamp updater: " + ExtendedException.getFormattedText(nsfe));
        }
        catch(IllegalArgumentException iae)
        {
            s_logger.warning("An exception was encountered while initializing the log file timestamp updater: " + ExtendedException.getFormattedText(iae));
        }
        catch(IllegalAccessException iae)
        {
            s_logger.warning("An exception was encountered while initializing the log file timestamp updater: " + ExtendedException.getFormattedText(iae));
        }
        
        return null;
    }

    /**
     * An interrupt only cuts the current wait short: it is logged and swallowed, and the loop
     * carries on.
     */
    private void sleep(final long milliSeconds)
    {
        try
        {
            Thread.sleep(milliSeconds);
        }
        catch(InterruptedException ie)
        {
            s_logger.warning("An exception was encountered while sleeping in the log file timestamp updater: " + ExtendedException.getFormattedText(ie));
        }
    }
    
    /**
     * Each pass rereads the root handlers, so handlers added after construction are adopted too.
     */
    public void run()
    {
        // Initially sleep for one minute before the first update.
        sleep(60000);
        
        // Each pass waits the full interval before working, so with 300 seconds the first update
        // comes 360 seconds after start and later ones about every 300 seconds.
        while(isRunning)
        {
            sleep(timeToWaitBetweenUpdates);
            
            final Handler[] handlers = rootLogger.getHandlers();
            
            for(final Handler handler : handlers)
            {
                if(handler instanceof FileHandler)
                {
                    addFileHandlerToMapIfNeeded((FileHandler)handler);
                    
                    // A handler whose file couldn't be found was never wrapped and ends up in the
                    // warning branch below.
                    if(handler.getFilter() instanceof FilterWrapper)
                    {
                        final FilterWrapper filterWrapper = (FilterWrapper)handler.getFilter();
                        
                        // Reading the flag also clears it, so a file is touched only if a record
                        // passed its handler during the last interval.
                        if(filterWrapper.shouldBeUpdated())
                        {
                            final File logFile = fileHandlerMap.get(handler);
                            
                            if(logFile != null)
                            {
                                updateModifiedTimeOfLog(handler, logFile);
                                
                                // This FINEST record goes through s_logger; if it reaches the root
                                // handlers it passes their wrappers too and flags them again for
                                // the next cycle.
                                if(s_logger.isLoggable(Level.FINEST))
                                {
                                    s_logger.finest("Updating the " + logFile.getName() + " log's modified time if needed");
                                }
                            }
                            else
                            {
                                s_logger.warning("The log file timestamp updater could not update because the file name could not be determined.");
                            }
                        }
                    }
                    else
                    {
                        s_logger.warning("The log file timestamp updater could not update because the file handler is not using the expected Filter.");
                    }
                }
            }
        }
    }

    /**
     * Touches the file by reading the byte at offset 0 and writing it back to offset 0, then
     * compares sizes before and after. Every failure is logged, never thrown, so the loop keeps
     * running.
     */
    private void updateModifiedTimeOfLog(final Handler handler, final File logFile)
    {
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
                                
        try
        {
            long fileSize = -1;
            int numberOfBytes = -1;
            // Resets position and limit so the read below fills the single byte again on each
            // call.
            temporaryByteBuffer.clear();

            // StreamHandler.publish synchronizes on the handler, so holding its lock keeps records
            // from being written, or the file rotated, while the byte is rewritten.
            synchronized(handler)
            {
                // Taken under the lock as the baseline for the size checks after the write.
                fileSize = logFile.length();
                // Opening in read-write mode avoids truncating the log if anything fails later.
                outputChannel = new RandomAccessFile(logFile, "rw").getChannel(); // Read-write mode ensures that the file will not be overwritten if something goes wrong.
                // A separate read stream whose channel starts at offset 0, the byte that gets
                // written back.
                inputStream = new FileInputStream(logFile);
                inputChannel = inputStream.getChannel();
            
                // A one-byte buffer should read 1; an empty file returns -1, which this reports.
                if((numberOfBytes = inputChannel.read(temporaryByteBuffer)) != temporaryByteBuffer.capacity())
                {
                    s_logger.warning("While updating log file timestamp, incomplete read from log file " + logFile.getName() + ", read only " + numberOfBytes + " instead of " + temporaryByteBuffer.capacity() + " bytes.");
                }
            
                // After the read the position equals the limit, so without rewinding the write
                // would send nothing.
                temporaryByteBuffer.rewind();
            
                // The positional write leaves the channel's position alone and, on a non-empty
                // file, puts the same byte back, so only the modification time changes.
                if((numberOfBytes = outputChannel.write(temporaryByteBuffer, 0)) != temporaryByteBuffer.capacity())
                {
                    s_logger.warning("While updating log file timestamp, incomplete write to log file " + logFile.getName() + ", wrote only " + numberOfBytes + " instead of " + temporaryByteBuffer.capacity() + " bytes.");                
                }
            
                // Both channel sizes should still equal the size taken before the write.
                if(fileSize != inputChannel.size())
                {
                    s_logger.warning("While updating log file timestamp, log file " + logFile.getName() + " input size changed from " + fileSize + " to " + outputChannel.size() + " bytes");                                    
                }
            
                if(fileSize != outputChannel.size())
                {
                    s_logger.warning("While updating log file timestamp, log file " + logFile.getName() + " output size changed from " + fileSize + " to " + outputChannel.size() + " bytes");
                }
            }
        }
        catch(FileNotFoundException fnfe)
        {
            // Raised when either open fails for the stored path; the flag is already cleared, so
            // the next attempt waits for another record to pass the wrapper.
            s_logger.warning("Failed to find the log file " + logFile.getName() + " while trying to update its modified time: " + ExtendedException.getFormattedText(fnfe));
        }
        catch(Exception e)
        {
           // Any other failure, runtime ones included, is only logged so the updater thread
           // survives.
           s_logger.warning("While updating log file timestamp, log file " + logFile.getName() + " an exception occured: " + ExtendedException.getFormattedText(e));
        }
        finally
        {
            // Each resource is closed in its own try, so one failed close does not skip the rest.
            if(outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch(IOException e)
                {
                    s_logger.warning("While updating log file timestamp, output stream for log file " + logFile.getName() + " was not closed properly: " + ExtendedException.getFormattedText(e));
                }
            }

            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException e)
                {
                    s_logger.warning("While updating log file timestamp, input stream log file " + logFile.getName() + " was not closed properly: " + ExtendedException.getFormattedText(e));
                }
            }

            if(outputChannel != null)
            {
                try
                {
                    outputChannel.close();
                }
                catch(IOException e)
                {
                    s_logger.warning("While updating log file timestamp, output file channel log file " + logFile.getName() + " was not closed properly: " + ExtendedException.getFormattedText(e));
                }
            }

            if(inputChannel != null)
            {
                try
                {
                    inputChannel.close();
                }
                catch(IOException e)
                {
                    s_logger.warning("While updating log file timestamp, input file channel log file " + logFile.getName() + " was not closed properly: " + ExtendedException.getFormattedText(e));
                }
            }
        }
    }

    // Delegates to the wrapped filter and remembers whether a record was logged since the last check.
    private class FilterWrapper implements Filter
    {
        /**
         * May be null when the handler had no filter; then every record is accepted.
         */
        private final Filter filter;
        /**
         * Atomic because logging threads set it while the updater thread reads and clears it.
         */
        private AtomicBoolean shouldBeUpdated = new AtomicBoolean(false);
    
        private FilterWrapper(final Filter filter)
        {
            this.filter = filter;
        }

        private boolean shouldBeUpdated()
        {
            // Reads and clears in one step, so a record arriving in between is never lost: it
            // counts now or flags the next cycle.
            return shouldBeUpdated.getAndSet(false);
        }

        /**
         * The handler calls this after its level check; the flag is set only when the record is
         * accepted for writing.
         */
        public boolean isLoggable(final LogRecord record)
        {
            if(filter == null || filter.isLoggable(record))
            {
                shouldBeUpdated.set(true);
                return true;
            }
                    
            // A rejected record leaves the flag alone because nothing reaches the file.
            return false;
        }
    }
}
