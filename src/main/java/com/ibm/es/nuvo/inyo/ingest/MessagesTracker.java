/*
 * Receives document indexer callbacks for one client and one collection and forwards each outcome
 * to the static message routines of DocIngestHandlerMulti, tagged with the stored client id and
 * locale. Failures mark the document unsuccessful and successes mark it successful. Batch
 * termination and batch failure events are passed on as batch-level notices. Failure callbacks for
 * other collections are ignored, while success and batch callbacks are forwarded whatever
 * collection id they carry.
 */
package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.ErrorWarningOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface;
import com.ibm.es.nuvo.indexer.IndexerIOException;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the listeners events for the document indexer
 */
public class MessagesTracker implements DocumentIndexerListenerInterface
{

    private static String s_className = MessagesTracker.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    /**
     * clientId, colId and locale are set once in the constructor and decide which client,
     * collection and message language this tracker serves.
     */
    private int clientId = -1;
    private String colId = null;
    private String locale = null;

    MessagesTracker(int clientId, String colId, String locale)
    {
        super();
        this.clientId = clientId;
        this.colId = colId;
        this.locale = locale;
    }

    /**
     * @see com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface#documentOperationFailed(String collectionId, com.ibm.es.nuvo.documentqueue.BaseDocument,
     *      com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface.OperationType,
     *      com.ibm.es.nuvo.documentqueue.IOutputDocMessage)
     */
    @Override
    public void documentOperationFailed(String collectionId, BaseDocument document, OperationType operation, IOutputDocMessage message)
    {
        // Only failures for this tracker's own collection are handled; for any other collection
        // the document is left untouched.
        if (colId.equals(collectionId))
        {
            String uri = document.getUri();
            // Task errors are rewrapped with the document's batch id before they are routed.
            if (message.getType() == IMessage.MessageType.TASK_ERROR)
                message = DocIngestHandlerMulti.wrapTaskErrorMessage(message, document.getBatchId());

            // a disk write failure is reported to every batch of the collection
            if (message.getMessage() instanceof IndexerIOException)
            {
                // Each batch registered for the collection gets its own I0062E message with its
                // task id and is routed to that batch's client and locale rather than this
                // tracker's. With three open batches, this produces three SEVERE log entries and
                // three messages.
                ConcurrentHashMap<Integer, DocIngestHandler.BatchMetaData> batchesPerCol = DocIngestHandler.getBatchesPerCollection(collectionId);
                if (batchesPerCol != null)
                {
                    Enumeration<DocIngestHandler.BatchMetaData> enumer = batchesPerCol.elements();
                    while (enumer.hasMoreElements())
                    {
                        DocIngestHandler.BatchMetaData batchId = enumer.nextElement();
                        if (batchId != null)
                        {
                            Message msg = new Message("I0062E.TASK_ERROR_WRITE_TO_DISK_FAILED");
                            msg.addArgument(batchId.getTaskID());
                            ExtendedException ie = new ExtendedException(msg, message.getMessage().getCause());
                            IOutputDocMessage lmessage = new ErrorWarningOutputDocMessage(IMessage.MessageType.TASK_ERROR, ie);
                            s_logger.log(Level.SEVERE, ie.getFormattedText(true));
                            // The type passed along is that of the incoming, possibly rewrapped,
                            // message and not the TASK_ERROR type of the new wrapper.
                            DocIngestHandlerMulti.processMessage(lmessage.getChainedMessages(), message.getType(), uri, document.getBatchId(),
                                    batchId.getClientID(), batchId.getLocale());
                        }
                    }
                }
            }
            // any other error is reported to this tracker's client
            else
            {
                DocIngestHandlerMulti.processMessage(message.getChainedMessages(), message.getType(), uri, document.getBatchId(), clientId, locale);
            }
            // Set after routing, for both branches.
            document.setSuccess(false);
        }
    }

    /**
     * @see com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface#documentOperationSuccessful(String collectionId, com.ibm.es.nuvo.documentqueue.BaseDocument,
     *      com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface.OperationType,
     *      com.ibm.es.nuvo.documentqueue.IOutputDocMessage)
     */
    @Override
    public void documentOperationSuccessful(String collectionId, BaseDocument document, OperationType operation, IOutputDocMessage message)
    {
        document.setSuccess(true);
        String uri = document.getUri();
        // A success with no message or no message type is recorded on the document but sends
        // nothing to the client.
        if (message != null && message.getType() != null)
            DocIngestHandlerMulti.processMessage(message.getChainedMessages(), message.getType(), uri, document.getBatchId(), clientId, locale);
    }

    @Override
    public void indexUpdated(String collectionId)
    {
    }

    @Override
    public void batchTerminated(String collectionId, int batchId)
    {
        DocIngestHandlerMulti.processBatchTerminated(batchId, clientId, locale);
    }

    @Override
    public boolean isListeningOnDocumentIndexingEvents()
    {
        return true;
    }

    @Override
    public void batchOperationFailed(String collectionId, int batchId, int clientId, String locale, IOutputDocMessage document)
    {
        DocIngestHandlerMulti.processBatchError(batchId, clientId, locale, document);
    }

    @Override
    public void batchOperationFailed(String collectionId, int batchId, IOutputDocMessage document)
    {
        // Fills in this tracker's client id and locale and delegates to the five-argument
        // overload.
        batchOperationFailed(collectionId, batchId, clientId, locale, document);
    }

}
