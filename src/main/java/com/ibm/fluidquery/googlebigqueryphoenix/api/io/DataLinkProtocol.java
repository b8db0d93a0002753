package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

/**
 * The link between an engine session and the adapter that serves it: transaction brackets and the
 * result of an operation still pending in the adapter.
 */
public interface DataLinkProtocol {

    /**
     * Each beginTx is closed by an endTx; the two bracket one transaction.
     */
    void beginTx();

    void endTx();

    /**
     * @return the result of an unfinished operation, if any
     */
    Result getPendingResult();
}
