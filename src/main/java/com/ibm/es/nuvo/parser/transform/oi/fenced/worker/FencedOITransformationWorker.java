/*
 * Runs document transformations in a separate worker subprocess over a message protocol, bounds
 * each one with a timeout and caps how many documents one worker handles. process wraps a request
 * in a TransformTask, submits it to executorService and waits up to the timeout. The task calls
 * transformActual, which sends an optional extension command, a format command, the source in
 * size-prefixed chunks and an end marker. It then reads size-prefixed result chunks into memory
 * or, past a threshold, into a temporary file, followed by a return code that decides between
 * returning the stream and throwing OutsideInClientException. isAvailable turns false once the
 * processed count reaches a per-worker maximum that setWorkerId staggers, and getStateDescription
 * reports the timing of the last or current document.
 */
package com.ibm.es.nuvo.parser.transform.oi.fenced.worker;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.transform.TransformationService;
import com.ibm.es.nuvo.parser.transform.oi.Format;
import com.ibm.es.nuvo.parser.transform.oi.OutsideInClientException;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.worker.WorkerTimeoutException;
import com.ibm.es.nuvo.util.remoteprocess.worker.fenced.AbstractFencedWorker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a fenced worker for Outside-in transformation.
 * 
 */
public class FencedOITransformationWorker extends AbstractFencedWorker {

    // Internal class for processing a transform request
    private class TransformTask implements Callable<InputStream> {
        
        /**
         * Arguments captured at construction and passed unchanged to transformActual when the
         * executor runs the task.
         */
        private final InputStream srcInput;
        private final Format format; 
        private final String extension;

        private TransformTask(final InputStream srcInput,
                final Format format, final String extension) {
            this.srcInput = srcInput;
            this.format = format;
            this.extension = extension;
        }
        
        /**
         * Runs on an executor thread so process can wait on the Future with a timeout and cancel
         * it; an exception thrown by transformActual reaches process wrapped in an
         * ExecutionException.
         */
        @Override
        public InputStream call() throws RemoteProcessException{
            return FencedOITransformationWorker.this.transformActual(
                    srcInput, format, extension);
        }
        
    }

    private static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials © Copyright Examplesoft Inc. 2006, 2012.   US Government Users Restricted Rights - Use,"
            + " duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    private static final Logger s_logger = Logger
            .getLogger(FencedOITransformationWorker.class.getName());

    private static String s_className = FencedOITransformationWorker.class
            .getName();

    /**
     * The property name to indicate the number of max processable
     * documents.
     */
    public static final String MAX_PROCESSABLE_DOCUMENTS_PROPS = "MaxProcessableDocuments";
    
    /**
     * An empty SearchML document.
     */
    private static final String DUMMY_EMPTY_SEARCHML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><searchml/>";    

    /**
     * Upper bound on documents this worker handles before isAvailable reports false; it starts
     * from the system configuration, may be overridden by props and is lowered by setWorkerId.
     */
    private volatile int maxProcessableDocuments;
    /**
     * Counts process calls that returned a result, including the empty result for code 10; failed,
     * timed-out or interrupted calls do not add to it.
     */
    private volatile int numberOfProcessedDocuments;
    /**
     * Decoded uri of the most recent request, read only by getStateDescription.
     */
    private String lastUri;
    /**
     * startTime is taken just after submission and endTime after each outcome, so endTime stays
     * below startTime while a request is running; getStateDescription relies on this.
     */
    private long startTime;
    private long endTime;
    
    /**
     * Delegates with empty Properties, so the sizes keep their inherited values and the maximum
     * comes only from configuration.
     */
    FencedOITransformationWorker(final Process process)
            throws RemoteProcessException {
        this(process, new Properties());
        InyoTracer.entering();
        InyoTracer.exiting();
    }

    /**
     * Starts from the inherited sizes and the configured maximum, then applies optional overrides
     * from props under the keys BufferSize, CacheInitSize, ChacheThreshold and
     * MaxProcessableDocuments.
     */
    FencedOITransformationWorker(final Process process, final Properties props)
            throws RemoteProcessException {
        super(process);

        InyoTracer.entering();
        maxProcessableDocuments = CFG.System().getOutsideInMaxProcessableDocuments();
        
        // Each override is applied only if its value parses as an int; a value that fails to parse
        // is ignored and the previous value stays.
        if (props.containsKey("BufferSize")) {
            try {
                this.bufferSize = Integer.parseInt(props
                        .getProperty("BufferSize"));
                if (s_logger.isLoggable(Level.FINE)) {
                    final Message msg = new Message(
                            "G0002I.TRACE_MESSAGE");
                    msg.addArgument("Buffer size is overwritten with "
                            + this.bufferSize);
                    if (s_logger.isLoggable(Level.FINEST)) {
                        s_logger.logp(Level.FINEST, s_className,
                                "FencedOITransformationWorker",
                                msg.toString());
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        if (props.containsKey("CacheInitSize")) {
            try {
                this.initCacheSize = Integer.parseInt(props
                        .getProperty("CacheInitSize"));
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.log(Level.FINE, 
                            "Cache init size is overwritten with "
                            + this.initCacheSize);
                }
            } catch (NumberFormatException e) {
            }
        }
        // Only the exact key ChacheThreshold is read for the threshold.
        if (props.containsKey("ChacheThreshold")) {
            try {
                this.thresholdCasheSize = Integer.parseInt(props
                        .getProperty("ChacheThreshold"));
                if (s_logger.isLoggable(Level.FINE)) {
                    final Message msg = new Message(
                            "G0002I.TRACE_MESSAGE");
                    msg.addArgument("Cache threshold size is overwritten with "
                            + this.thresholdCasheSize);
                    if (s_logger.isLoggable(Level.FINEST)) {
                        s_logger.logp(Level.FINEST, s_className,
                                "FencedOITransformationWorker",
                                msg.toString());
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        if (props.containsKey(MAX_PROCESSABLE_DOCUMENTS_PROPS)) {
            try {
                this.maxProcessableDocuments = Integer.parseInt(props
                        .getProperty(MAX_PROCESSABLE_DOCUMENTS_PROPS));
                if (s_logger.isLoggable(Level.FINE)) {
                    final Message msg = new Message(
                            "G0002I.TRACE_MESSAGE");
                    msg.addArgument("Max processable document is overwritten with "
                            + this.maxProcessableDocuments);
                    if (s_logger.isLoggable(Level.FINEST)) {
                        s_logger.logp(Level.FINEST, s_className,
                                "FencedOITransformationWorker",
                                msg.toString());
                    }
                }
            } catch (final NumberFormatException e) {
            }
        }
        
        // Checked after all overrides because transformActual starts its in-memory buffer at
        // initCacheSize and spills to a file past thresholdCasheSize; equal values pass.
        if(this.initCacheSize > this.thresholdCasheSize) {
            throw new IllegalStateException("Cache threshold must be larger than Cache init size.");
        }

        this.numberOfProcessedDocuments = 0;
        InyoTracer.exiting();
    }
    
    /**
     * Lowers the limit by ten per worker id, so workers reach their limits at different times;
     * e.g. a maximum of 100 with id 3 becomes 70.
     */
    @Override
    public void setWorkerId(int workerId) {
        //Stagger the number of max processable documents 
        //per worker id.
        this.maxProcessableDocuments -= workerId*10;
        // Clamp keeps at least one document per worker; e.g. a maximum of 100 with id 12 gives
        // -20, raised to 1.
        if(this.maxProcessableDocuments < 1) {
            this.maxProcessableDocuments = 1;
        }
    }
    
    @Override
    public String getVersion() throws RemoteProcessException {
        InyoTracer.entering();
        sendMessage(1);
        String version = readMessageString(false);
        InyoTracer.exiting();
        return version;
    }

    @Override
    public String getVersionLongFormat() throws RemoteProcessException {
        InyoTracer.entering();
        // Command 6 asks for the long form, and the reply is read with the flag true instead of
        // getVersion's false.
        sendMessage(6);
        String version = readMessageString(true);
        InyoTracer.exiting();
        return version;
    }

    /**
     * A format entry in props is required, otherwise IllegalArgumentException; an unrecognized
     * name falls back to SEARCH_ML3 through getFormat. Blocks for at most timeout milliseconds and
     * surfaces failures as RemoteProcessException, WorkerTimeoutException or a rethrown
     * OutsideInClientException.
     */
    @Override
    public InputStream process(final InputStream srcInput,
            final Map<String, String> props, final String uri, long timeout)
            throws WorkerTimeoutException, RemoteProcessException {  
        InyoTracer.entering();

        String formatStr = null;
        Format format = null;

        if (!props.containsKey("format")) {
            throw new IllegalArgumentException(
                    "An property \"format\" is required.");

        } else {
            formatStr = props.get("format");
            format = getFormat(formatStr);
        }
        InputStream retVal = null;
        String extension = null;
        // extension is optional; null or empty makes transformActual skip the extension command.
        if(props.containsKey("extension")) {
            extension = props.get("extension");
        }
        if(s_logger.isLoggable(Level.FINE)) {
            final Message msg = new Message(
                    "G0002I.TRACE_MESSAGE");
            msg.addArgument("Initializing Transformation task...");
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }
        }
        final TransformTask transformTask = new TransformTask(srcInput, format, extension);
     
        if(s_logger.isLoggable(Level.FINE)) {
            final Message msg = new Message(
                    "G0002I.TRACE_MESSAGE");
            msg.addArgument("Submitting the Transformation task to the Executor...");
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }           
        }               
        // startTime is set after submission, so the task may already be running when the clock
        // starts.
        final Future<InputStream> f = executorService.submit(transformTask);
        startTime = System.currentTimeMillis();
        lastUri = "";
        // Stored decoded for getStateDescription; the log messages below decode uri again
        // themselves.
        this.lastUri = InyoUtil.base64ToString(uri, "UTF-8");
        try {          
            // Each catch records endTime before leaving, so getStateDescription shows a finished
            // duration even after a failure.
            retVal = f.get(timeout, TimeUnit.MILLISECONDS);          
        } catch(InterruptedException e) {
            endTime = System.currentTimeMillis();
            s_logger.info( 
                    "InterruptedException in FencedOITransformationWorker. process id:[" + getProcessId()
                    + "], uri: "+ InyoUtil.base64ToString(uri, "UTF-8") + 
                    ", Number of processed documents: " + this.numberOfProcessedDocuments);
            throw new RemoteProcessException(e);
        } catch (ExecutionException e) {
            endTime = System.currentTimeMillis();
            if(s_logger.isLoggable(Level.FINE)) {
                s_logger.fine(
                        "ExecutionException in FencedOITransformationWorker.process id:[" + getProcessId()
                        + "], uri: "+ InyoUtil.base64ToString(uri, "UTF-8") + 
                        ", Number of processed documents: " + this.numberOfProcessedDocuments);
            }
            //An OutsideInClientException with code 10 from TransformTask
            //is turned into an empty searchml result instead of being rethrown.
            if (!(e.getCause() instanceof OutsideInClientException)) {
                throw new RemoteProcessException(e);
            } else {
                final OutsideInClientException ce = (OutsideInClientException) e.getCause();
                // Only code 10 is converted: such a failure yields the DUMMY_EMPTY_SEARCHML bytes
                // as a normal result and the processed count still rises, while any other code is
                // rethrown unchanged.
                if (ce.getCode() == 10) {
                    try {
                        retVal = new ByteArrayInputStream(DUMMY_EMPTY_SEARCHML
                                .getBytes("UTF-8"));
                    } catch (final UnsupportedEncodingException e1) {
                    }
                } else {
                    throw ce;
                }
            }
        } catch (TimeoutException e) {
            endTime = System.currentTimeMillis();
            s_logger.warning(
                    "TimeoutException in FencedOITransformationWorker.process id: " + getProcessId() 
                    + ", after "+(endTime-startTime)+" ms: "+ InyoUtil.base64ToString(uri, "UTF-8") + 
                    ", Number of processed documents: " + this.numberOfProcessedDocuments);
            // cancel(true) interrupts the task thread, which may be in the middle of an exchange
            // with the subprocess; the caller gets WorkerTimeoutException and the count does not
            // rise.
            f.cancel(true);
            throw new WorkerTimeoutException(e);
        }               
        endTime = System.currentTimeMillis();
        if(s_logger.isLoggable(Level.FINE)) {
            final Message msg = new Message(
                    "G0002I.TRACE_MESSAGE");
            msg.addArgument("The submitted Transformation task completed. process id:[" + getProcessId() 
                    + "]"
                    + ", Number of processed documents: " + this.numberOfProcessedDocuments);
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }
        }
        // Reached only on success or the code 10 substitution; this count drives isAvailable.
        this.numberOfProcessedDocuments++;
        InyoTracer.exiting();
        return retVal;
    }

    /**
     * Performs one full exchange on the executor thread in a fixed order: optional extension (7),
     * format command, data chunks each preceded by sendDataSize, end marker 0, result chunks, then
     * the return code. The replies are read in that same order, so each step must keep its place.
     */
    private InputStream transformActual(final InputStream srcInput,
            final Format format, final String extension) throws OutsideInClientException, RemoteProcessException {
        InyoTracer.entering();
        long retCode = 0;
        String errorString = "";
        InputStream retVal = null;

        // In-memory result buffer, sized initCacheSize up front and used until the result grows
        // past thresholdCasheSize.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(initCacheSize);
        // Initialize transformation
        if (s_logger.isLoggable(Level.FINE)) {
            final Message msg = new Message(
                    "G0002I.TRACE_MESSAGE");
            msg.addArgument("Sending a command to process documents against the subprocess. "
                    + "Format: " + format.getName());
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }
        }
        
        // The extension is sent only when the service allows extensions and the value is
        // non-empty; readMessage consumes the subprocess reply before the format command goes out.
        if(TransformationService.isExtensionSupported()) {
            if(extension != null && extension.length() > 0) {
                sendMessage(7);
                sendString(extension);
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.fine(" send extension,  " +  extension);
                }
                readMessage();
                if (s_logger.isLoggable(Level.FINE)) {
                    s_logger.fine(" send extension copmlete,  " +  extension);
                }
            }
        }
        
        // Command codes are 3 for SEARCH_ML3, 4 for SEARCH_HTML and 5 for HTML; any other Format
        // also sends 3.
        switch (format) {
        case SEARCH_ML3:
            sendMessage(3);
            break;
        case SEARCH_HTML:
            sendMessage(4);
            break;
        case HTML:
            sendMessage(5);
            break;
        default:                
            sendMessage(3);
            break;
        }
        // Send src to the sub process
        if (s_logger.isLoggable(Level.FINE)) {
            final Message msg = new Message(
                    "G0002I.TRACE_MESSAGE");
            msg.addArgument("Sending the document content to the subprocess.");
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }
        }
        // buf serves both directions; output reading starts only after all input has been sent and
        // the end marker written.
        byte[] buf = new byte[this.bufferSize];
        try {
            int len = 0;
            int alreadyRead = 0;
            // Fills buf completely before sending, so chunks are exactly bufferSize bytes except
            // the last; e.g. with bufferSize 4096 a 10000-byte source goes out as 4096, 4096 and
            // 1808.
            while ((len = srcInput.read(buf, alreadyRead, this.bufferSize
                    - alreadyRead)) > -1) {
                alreadyRead += len;
                if (alreadyRead == this.bufferSize) {
                    sendDataSize(alreadyRead);
                    dos.write(buf, 0, alreadyRead);
                    alreadyRead = 0;
                }
            }
            // The partial tail is sent and flushed here; an empty source sends no chunk, only the
            // end marker.
            if (alreadyRead > 0) {
                sendDataSize(alreadyRead);
                dos.write(buf, 0, alreadyRead);
                dos.flush();
            }
            
            if (s_logger.isLoggable(Level.FINE)) {
                final Message msg = new Message(
                        "G0002I.TRACE_MESSAGE");
                msg.addArgument("Sending the document content completed. Sending the completion message to the subprocess.");
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className,
                            "FencedOITransformationWorker",
                            msg.toString());
                }
            }
            // Message 0 marks the end of the input.
            sendMessage(0);
        } catch (final IOException ioe) {
            throw new RemoteProcessException(ioe);
        }

        // Now read the response
        if (s_logger.isLoggable(Level.FINE)) {
            final Message msg = new Message(
                    "G0002I.TRACE_MESSAGE");
            msg.addArgument("Reading the processed document content from the subprocess.");
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }
        }
        try {            
            int contentSize = 0;
            int alreadyReadSize = 0;
            File tempFile = null;
            BufferedOutputStream bos = null;
            boolean isExceeded = false;
            int totalLength = 0;
            // Each positive readMessage value is the byte length of the next result chunk; zero or
            // a negative value ends the result.
            while ((contentSize = readMessage()) > 0) {
                alreadyReadSize = 0;
                // Consumes the whole chunk with reads of at most bufferSize bytes; e.g. a
                // 10000-byte chunk with bufferSize 4096 takes at least three reads, more if dis
                // returns fewer bytes.
                while (alreadyReadSize < contentSize) {
                    int restSize = (contentSize - alreadyReadSize);                  
                    int dataSize = (restSize > this.bufferSize) ? this.bufferSize
                            : restSize;
                   
                    int actualRead = dis.read(buf, 0, dataSize);
                    // End of stream inside a chunk means the subprocess stopped sending, so a
                    // truncated result is reported as a communication failure rather than
                    // returned.
                    if (actualRead == -1) {
                        final Message message = new Message(
                                "G0147E.WORKERPROCESS_COMMUNICATION_FAILED");
                        throw new RemoteProcessException(message);
                    }
                    if(!isExceeded) {
                        // The spill happens once, on the first read that would pass the threshold;
                        // e.g. threshold 1000, 900 bytes buffered and a 200-byte read give 1100,
                        // so the 900 bytes go to a new temporary file and the 200 follow there. A
                        // result of exactly the threshold stays in memory.
                        if(actualRead + totalLength > this.thresholdCasheSize) {                        
                            if(s_logger.isLoggable(Level.FINE)) {
                                final Message msg = new Message(
                                        "G0002I.TRACE_MESSAGE");
                                msg.addArgument("The size of the processed document exceeded max cache size ("+this.thresholdCasheSize+"). A temporary files is created.");
                                if (s_logger.isLoggable(Level.FINEST)) {
                                    s_logger.logp(Level.FINEST, s_className,
                                            "FencedOITransformationWorker",
                                            msg.toString());
                                }
                            }                           
                            baos.flush(); 
                            // Closing a ByteArrayOutputStream has no effect, so toByteArray still
                            // returns the buffered bytes below.
                            baos.close();
                            tempFile = createTempFile();
                            bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                            bos.write(baos.toByteArray(), 0, baos.size());
                            isExceeded = true;
                        }
                    }
                    if(!isExceeded) {
                        baos.write(buf, 0, actualRead);
                    } else {
                        bos.write(buf, 0, actualRead);
                    }
                    totalLength += actualRead;
                    alreadyReadSize += actualRead;
                }
            }
            // In memory the caller gets a copy of the buffer; otherwise TemporaryFileInputStream
            // deletes the file when the caller closes the stream.
            if(!isExceeded) {
                baos.flush();
                baos.close();
                retVal = new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray()));
            } else {
                bos.flush(); 
                bos.close();                    
                retVal = new BufferedInputStream(new TemporaryFileInputStream(tempFile));          
            }
            if (s_logger.isLoggable(Level.FINE)) {
                final Message msg = new Message(
                        "G0002I.TRACE_MESSAGE");
                msg.addArgument("Reading the processed document content completed.");
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className,
                            "FencedOITransformationWorker",
                            msg.toString());
                }
            }
            // A first value of 9999 marks the extended reply: the real code follows, and a nonzero
            // code is followed by an error string. Without 9999 the value itself is the code and
            // errorString stays empty.
            retCode = readMessage();
            boolean newOutsideIn = false;
            if (retCode == 9999) {
                retCode = readMessage();
                newOutsideIn = true;
            }
            if (newOutsideIn && retCode != 0) {
                errorString = readMessageString(false);
            }
            if (s_logger.isLoggable(Level.FINEST)) {
                final Message msg = new Message(
                        "G0002I.TRACE_MESSAGE");
                msg.addArgument("Return code (" + retCode
                        + ") was received from the subprocess.");
                if (newOutsideIn && retCode != 0) {
                    msg.addArgument("Error: '" + errorString
                            + "' was received from the subprocess.");
                }

                s_logger.logp(Level.FINEST, s_className,
                        "FencedOITransformationWorker",
                        msg.toString());
            }
        } catch (final FileNotFoundException e) {
            throw new RemoteProcessException(e);
        } catch (final IOException ioe) {
            final Message message = new Message(
                    "G0147E.WORKERPROCESS_COMMUNICATION_FAILED");
            throw new RemoteProcessException(message, ioe);
        } catch (final Throwable t) {
            throw new RemoteProcessException(t);
        }
        
        // A nonzero code discards the result already read and throws; process then turns code 10
        // into an empty document.
        if (retCode != 0) {
            throw new OutsideInClientException(retCode, errorString);
        }
        
        InyoTracer.exiting();
        return retVal;
    }    
    
    /**
     * Files are named tsc_*.tmp in the default temporary directory; deleteOnExit removes at JVM
     * exit any file whose stream was never closed.
     */
    private File createTempFile() throws IOException {
        InyoTracer.entering();
        final File tempFile = File.createTempFile("tsc_", ".tmp");
        tempFile.deleteOnExit();
        InyoTracer.exiting();
        return tempFile;        
    }

    /**
     * Linear match on Format.getName; no match, including a null formatStr, yields SEARCH_ML3.
     */
    private Format getFormat(final String formatStr) {
        for (Format format : Format.values()) {
            if (format.getName().equals(formatStr)) {
                return format;
            }
        }
        return Format.SEARCH_ML3;
    }
    
    @Override
    public boolean isAvailable() throws RemoteProcessException {
        final String methodName = "isAvailable";
        InyoTracer.entering();
        
        // Checked before the superclass check, so a worker at its limit reports unavailable
        // whatever its process state; e.g. with a maximum of 70 it stops after 70 counted
        // documents.
        if(this.numberOfProcessedDocuments >= this.maxProcessableDocuments) {
            if(s_logger.isLoggable(Level.FINE)) {
                s_logger.fine("Processed documents exceeded number of max processable documents. Max processable documents:" + 
                                    this.maxProcessableDocuments);
            }
            s_logger.exiting(s_className, methodName, Boolean.valueOf(false));
            return false;
        }
        
        boolean retVal = super.isAvailable();
        s_logger.exiting(s_className, methodName, Boolean.valueOf(retVal));       
        return retVal;
    }
    
    /**
     * A file input stream that deletes its temporary file when it is
     * closed or finalized.
     */
    private static class TemporaryFileInputStream extends FileInputStream {
        /**
         * Kept so close and finalize can delete the file once the stream is released.
         */
        private final File tempFile;
        
        @Override
        public void close() throws IOException {
            // The stream is closed first so the file is no longer held open when it is deleted.
            super.close();
            removeTemporaryFile();            
        }

        @Override
        protected void finalize() throws IOException {            
            try {
                super.finalize();
            } catch (Throwable t) {
                // Object.finalize does nothing; the file is removed all the same
            }
            removeTemporaryFile();            
        }

        public TemporaryFileInputStream(File file) throws FileNotFoundException {            
            super(file);
            tempFile = file;            
        }
        
        /**
         * Deletion is skipped when the file is gone or is not a regular file, so a call from
         * finalize after close does nothing.
         */
        private void removeTemporaryFile() {
            if(tempFile != null &&  
                    tempFile.exists() && tempFile.isFile()) {
                tempFile.delete();
            }            
        }
    }

    @Override
    public String getStateDescription() {
        // A RemoteProcessException from isAvailable leaves available false.
        boolean available = false;
        try {
            available = isAvailable();
        } catch(RemoteProcessException e) {            
        }
        String tmp = "";
        // endTime 0 means no request has finished, so no timing is shown. While a request runs,
        // endTime still holds the previous finish, below startTime, so the elapsed branch applies;
        // e.g. startTime 5000 and current time 8000 show 3000ms so far.
        if(endTime > 0) {
            if(endTime > startTime){
                tmp = ", last file processed: '" + this.lastUri + "' took " + (endTime-startTime) +"ms";
            } else {
                tmp = ", file being processed='" + this.lastUri + "'; elapsed time so far " + (System.currentTimeMillis() - startTime) + "ms";
            }
        } 
        // processId 0 omits the id; time since startup is in whole seconds by integer division,
        // e.g. 125400 ms shows as 125.
        if (this.processId == 0) {
            return "[time since startup=" + (System.currentTimeMillis() - this.processStartTime)/1000 + " seconds" +
            ", number of processed documents=" + this.numberOfProcessedDocuments + ", available=" + available + tmp + 
            "]";
        }
        return "[processId=" + this.processId + 
        ", time since startup=" + (System.currentTimeMillis() - this.processStartTime)/1000 + " seconds" +
        ", number of processed documents=" + this.numberOfProcessedDocuments + ", available=" + available + tmp +
        "]";
    }
}
