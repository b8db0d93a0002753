package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataLinkProtocol;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

/**
 * Starts and ends the host's transaction in which a session takes part through its data link:
 * turning auto-commit off begins it; turning it on ends it, and the errors the link collected
 * for the statements of the transaction come back as a {@link BatchException}.
 */
public class TransactionControl
{
    private final Connection2 session;
    private final Result request;
    private final DataLinkProtocol link;

    /**
     * @param session the session, or null when the caller has none at hand
     * @param request the request that changes the transaction, or null
     * @param link the data link of the session
     */
    public TransactionControl(Connection2 session, Result request, DataLinkProtocol link) {
        this.session = session;
        this.request = request;
        this.link = link;
    }

    public void setAutoCommit(boolean autoCommit) throws BatchException {
        if (!autoCommit) {
            // Beginning the transaction has no pending result to check.
            link.beginTx();
            return;
        }
        link.endTx();
        // Read after endTx, so it holds the errors of the whole transaction.
        Result pending = link.getPendingResult();
        // A pending result that is not an error ends the call with no exception.
        if (pending != null && pending.isError()) {
            // The SQL state and error code of the first result head the exception. Every error in
            // the chain, the first included, is added to it.
            BatchException failure = new BatchException("the transaction failed", pending.getSqlState(),
                    pending.getErrorCode());
            for (Result r = pending; r != null; r = r.peekNext()) {
                if (r.isError()) {
                    failure.addError(new ProtocolException(r));
                }
            }
            // Logging needs both the session and the request; the exception is thrown either way.
            if (session != null && request != null) {
                session.logger.fine("transaction of request " + request.statementId + " failed");
            }
            throw failure;
        }
    }
}
