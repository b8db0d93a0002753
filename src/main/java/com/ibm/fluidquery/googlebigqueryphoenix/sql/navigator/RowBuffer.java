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
    /**
     * True from setPending until a fetched block reports that the engine has nothing left.
     */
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
        // This is the only place that sets more; fetchBlock clears it from the block's own flag.
        this.more = true;
    }

    public boolean hasPending() {
        return more;
    }

    /**
     * Set while a buffer fetches a block: the session binds the block's rows too, and they must
     * not fetch the blocks after them themselves, one call inside the other.
     */
    private static final ThreadLocal<Boolean> FETCHING = new ThreadLocal<Boolean>();

    /** Binds the rows to the session that fetches the rest of them. */
    public void setSession(SessionInterface session) {
        this.session = session;
        // Without streaming, every block is fetched now, while a session is bound. When FETCHING
        // is set, this buffer is a block being read by another buffer's fetchBlock and must not
        // fetch in turn.
        if (!streaming && FETCHING.get() == null) {
            while (more) {
                fetchBlock();
            }
        }
    }

    private void fetchBlock() {
        Result block;
        FETCHING.set(Boolean.TRUE);
        try {
            // The flag covers only the call to the session and is removed in finally, so a failed
            // fetch does not leave this thread marked.
            block = session.fetchRows(resultId, fetchSize, metadata);
        } finally {
            FETCHING.remove();
        }
        RowCursor rows = block.getNavigator();
        // The block's rows are copied from its fields, in order, after the rows already held.
        for (int i = 0; i < rows.size; i++) {
            addRow(rows.rows[i]);
        }
        // Result.readBody always builds a RowBuffer, so the cast holds for blocks read from a
        // packet.
        more = ((RowBuffer) rows).more;
    }

    @Override
    public boolean next() {
        // A block is fetched only when the next move would pass the last held row. Without a bound
        // session, the rows simply end.
        if (position + 1 >= size && more && session != null) {
            fetchBlock();
        }
        return super.next();
    }

    @Override
    public void setCursor(ResultMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public long getHandle() {
        // 0 once the engine holds no more rows, whatever the result id was.
        return more ? resultId : 0;
    }

    @Override
    public boolean hasNext() {
        // True while more is set, even before the next block has been fetched.
        return super.hasNext() || more;
    }
}
