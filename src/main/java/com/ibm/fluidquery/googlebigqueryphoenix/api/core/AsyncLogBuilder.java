/*
 * Accumulates one log message at a time in a reusable StringBuilder through chained with-methods,
 * then turns that text into a java.util.logging LogRecord when a log method is called. In
 * synchronous mode the record goes straight to the wrapped Logger. Otherwise it joins a static
 * queue shared by every instance, which a LogFlusher drains on a TaskScheduler task every 50 ms.
 * The queue and flusher are created by the first constructor call, so an instance must exist
 * before anything is queued. The log methods that take their text from the buffer clear it
 * afterwards, so the next entry starts empty.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.TaskScheduler;
import com.ibm.fluidquery.phoenix.logging.ThreadNameMapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 
 * 
 * A log entry builder that can publish its records directly or queue them for a periodic flusher
 */
@SuppressWarnings({"unused" , "nls" })

public final class AsyncLogBuilder implements ApiLogger 
  {
    public static final Logger LOGGER = Logger.getLogger("datadirect.cloud.common");
 
    // Reused for every entry; newEntry, withName, withTiming and the buffer-based log methods
    // reset its length to zero instead of allocating a new builder.
    private final StringBuilder buffer = new StringBuilder(256); // grow from here
    private final Logger logger;
    private boolean synchronous  = true;
    
    public void setSynchronous(boolean synchronous)
    {
        // Returns early when the mode is unchanged, so a repeated call does not trigger a drain.
        if (this.synchronous == synchronous) return;
        this.synchronous = synchronous;
        // Switching back to synchronous publishes everything still queued at once on the caller's
        // thread, so earlier queued records come out before the direct ones that follow.
        if (this.synchronous)
        {
            flusher.run();
        }
    }
    
    public boolean isSynchronous() { return this.synchronous; }
    
    public AsyncLogBuilder(Logger logger)
     {
     this.logger = logger;
     // Each constructor call passes through the static guard, but only the first one creates the
     // queue and schedules the flusher.
     startFlusher();
     }
    
    //============ stuff to monitor the log-entry queue
    
    private static LinkedBlockingQueue<LogTask> queue = null;
    
    private static final int FLUSH_PERIOD_MS = 50;
    
    private static LogFlusher flusher = null;
    
    private static synchronized void startFlusher()
    {
        // The synchronized static method and the null check make the queue, the flusher and its
        // scheduled task shared by all instances and created once.
        if (queue == null)
        {
            queue = new LinkedBlockingQueue<LogTask>();
            flusher = new LogFlusher();
            // Scheduled with no initial delay and a period of FLUSH_PERIOD_MS; the meaning of the
            // trailing flag belongs to TaskScheduler.
            TaskScheduler.getInstance().schedule(0L, FLUSH_PERIOD_MS, flusher, true);
        }
    }
    
    private static class LogFlusher
      implements Runnable  
     {
        @Override
        public void run()
          {
           LogTask task;
           // poll returns null as soon as the queue is empty, so each run publishes what is
           // waiting and returns instead of blocking the scheduler thread.
           while ((task = queue.poll()) != null)
             {
              task.publish();
             }
          }
     }
    
    private static class LogTask
     {
        private Logger logger;
        private LogRecord record;
        
        public LogTask(Logger logger, Level level, String methodName, CharSequence sequence, Throwable error)
         {
          this.logger = logger;
          // toString copies the buffer's current text, so clearing the buffer right after
          // enqueueing leaves a queued record's message unchanged.
          this.record = new LogRecord(level, sequence.toString());
          // The logger's name is used as the source class name.
          this.record.setSourceClassName(logger.getName());
          this.record.setSourceMethodName(methodName);
          this.record.setThrown(error);
          // LogRecord takes its thread ID from the creating thread, and that ID is paired here
          // with the same thread's name, because publishing may later happen on the flusher's
          // thread.
          ThreadNameMapper.put(this.record.getThreadID(), Thread.currentThread().getName());
         }
        
        private void publish()
          {
           this.logger.log(this.record);
          }
     }
    
    //============ the build stuff.
    
    @Override
    public AsyncLogBuilder newEntry()
      {
       buffer.setLength(0);
       return this;
      }

    @Override
    public AsyncLogBuilder withName(String message)
      {
       buffer.setLength(0);
       buffer.append(message);
       return this;
      }

    @Override
    public AsyncLogBuilder withTiming(boolean isSuccess, long startTime)
      {
       buffer.setLength(0);
       // Example: a startTime of 1000 and a current time of 1120 yield "[success=true][ms=120]";
       // the buffer is cleared first, so earlier text is dropped.
       long milis = System.currentTimeMillis() - startTime;
       withFlag("success", isSuccess);
       withField("ms", milis);
       return this;
      }
        
    @Override
    public AsyncLogBuilder withTag(String tag)
      {
       // withTag opens and withStack closes a brace pair; logError relies on this to wrap each
       // throwable's frames.
       buffer.append(tag);
       buffer.append('{');
       return this;
      }
    
    @Override
    public AsyncLogBuilder withStack()
      {
       buffer.append('}');
       return this;
      }

    @Override
    public AsyncLogBuilder withError(Throwable error, boolean isShowExtendedStack)
      {
       logError(error, 0, isShowExtendedStack);
       return this;
      }
    
    @Override
    public void logError(Throwable error, int depth, boolean isExtendedStack)
      {
       // Each throwable adds message{[n=frame]...}; a null message appends "null". The frame
       // counter keeps rising across causes, so a two-frame error with a one-frame cause numbers
       // its frames 0, 1 and then 2.
       withTag(error.getMessage());
       if (isExtendedStack)
         {
          for (StackTraceElement element : error.getStackTrace())
            {     buffer.append('[').append(depth++).append('=').append(element.toString()).append(']');
            }     
         }
       withStack();
       // Recursion stops at a null cause or at a throwable that is its own cause.
       if (error.getCause() != null && error.getCause() != error)
         {
          logError(error.getCause(), depth, isExtendedStack);
         }
      }
         
    @Override
    public AsyncLogBuilder withField(String name, Object value)
      {
       buffer.append('[').append(name).append('=').append(value).append(']');
       return this;
      }
    
    @Override
    public AsyncLogBuilder withFlag(String name, boolean value)
      {
       buffer.append('[').append(name).append('=').append(value).append(']');
       return this;
      }
     
    @Override
    public AsyncLogBuilder withPair(String s1, String s2)
      {
       buffer.append('[').append(s1).append('=').append(String.valueOf(s2)).append(']');
       return this;
      }
     
    @Override
    public AsyncLogBuilder withArray(String name, String[] values)
      {
       buffer.append('[').append(name).append('=');
       // A null array gives "[name=null]" and an empty one "[name=]".
       if (values == null)
         {
          buffer.append("null]");
         }
       else if (values.length == 0)
         {
          buffer.append(']');
         }
       else
         {
          for (String value : values)
            {
             buffer.append(value).append(',');
            } 
          // Example: {"a","b"} appends "a,b," and the final comma becomes the closing bracket,
          // giving "[name=a,b]".
          buffer.setCharAt(buffer.length() - 1, ']'); // replace the trailing comma
         }
       return this;
      }
      
    @Override
    public AsyncLogBuilder withChar(char c)
      {
       buffer.append(c);
       return this;
      }

    @Override
    public AsyncLogBuilder withLong(long l)
      {
       buffer.append(l);
       return this;
      }
    
    @Override
    public AsyncLogBuilder withText(CharSequence text)
      {
       buffer.append(text);
       return this;
      }
    
    @Override
    public AsyncLogBuilder withTexts(CharSequence... texts)
      {
       for (CharSequence text : texts)
         { buffer.append(text);
         }
       return this;
      }
    
    @Override 
    public String toString()
      {
       return this.buffer.toString();
      }  
      
    //============ level checks
    
    @Override
    public boolean isEnabledFor(Level level)
      {
       return this.logger.isLoggable(level);
      }
    
   @Override
   public boolean isDebugEnabled()
    { // this is really SEVERE
     return this.logger.isLoggable(Level.SEVERE);
    }
   
   @Override
   public boolean isInfoEnabled()
    { // this is really WARNING
     return this.logger.isLoggable(Level.WARNING);
    }
   
   @Override
   public boolean isWarnEnabled()
    { // this is really info
     return this.logger.isLoggable(Level.INFO);
    }
   
   public boolean isConfigEnabled()
    { // this is really CONFIG
     return this.logger.isLoggable(Level.CONFIG);
    }
   
   @Override
   public boolean isErrorEnabled()
    { // this is really FINE
     return this.logger.isLoggable(Level.FINE);
    }
   
   @Override
   public boolean isFatalEnabled()
    { // this is really FINER
     return this.logger.isLoggable(Level.FINER);
    }
   
   @Override
   public boolean isTraceEnabled()
    { // this is really FINEST
     return this.logger.isLoggable(Level.FINEST);
    }
   
   //============= logging

   @Override
   public void log(Level level, String methodName)
     {
      // The buffer goes in as a CharSequence and is copied into the record inside LogTask, so
      // clearing it next does not affect the message.
      enqueue(level, methodName, this.buffer, null);
      this.buffer.setLength(0);
     }
     
   @Override
   public void log(Level level, String methodName, Throwable w)
     {
      enqueue(level, methodName, this.buffer, w);
      this.buffer.setLength(0);
     }
     
   @Override
   @Deprecated
   public void log(Level level, String methodName, CharSequence message)
     {
      // Unlike the other two overloads, this one logs the given message and leaves the buffer as
      // it is.
      enqueue(level, methodName, message, null);
     }

   private void enqueue(Level level, String methodName, CharSequence s, Throwable w)
     {
      LogTask task = new LogTask(logger, level, methodName, s, w);
      // In synchronous mode the record is published on the caller's thread. Otherwise it waits in
      // the shared queue until the next flusher run.
      if (this.synchronous)
        {
         task.publish();
        }
      else
        {
         queue.add(task);
        }
     } 
  }
