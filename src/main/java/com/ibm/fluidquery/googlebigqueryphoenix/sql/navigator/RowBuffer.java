package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionInterface;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;

/**
 * The rows of a result as the driver received them from the engine. When the engine sent the
 * rows in blocks, the next block is fetched through the session: as the rows are read when the
 * session streams, at once otherwise.
 */
public class RowBuffer extends RowCursor
{
    private SessionInterface session;
    private long resultId;
    private int fetchSize;
    private ResultMetadata metadata;
    private boolean more;
    private boolean streaming;

    /**
     * Notes that the engine holds more rows of the result.
     */
    public void setPending(long resultId, int fetchSize, ResultMetadata metadata, boolean streaming) {
        this.resultId = resultId;
        this.fetchSize = fetchSize;
        this.metadata = metadata;
        this.streaming = streaming;
        this.more = true;
    }

    public boolean hasPending() {
        return more;
    }

    /** Binds the rows to the session that fetches the rest of them. */
    public void setSession(SessionInterface session) {
        this.session = session;
        if (!streaming) {
            while (more) {
                fetchBlock();
            }
        }
    }

    private void fetchBlock() {
        Result block = session.fetchRows(resultId, fetchSize, metadata);
        RowCursor rows = block.getNavigator();
        for (int i = 0; i < rows.size; i++) {
            addRow(rows.rows[i]);
        }
        more = ((RowBuffer) rows).more;
    }

    @Override
    public boolean next() {
        if (position + 1 >= size && more && session != null) {
            fetchBlock();
        }
        return super.next();
    }

    @Override
    public boolean hasNext() {
        return super.hasNext() || more;
    }
}
