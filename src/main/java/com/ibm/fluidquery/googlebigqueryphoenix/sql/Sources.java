package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Where the rows a search reads go.
 */
public final class Sources
{
    private Sources() {
    }

    /** Rows read for a session. */
    public static final class Source
    {
        /**
         * Package-private; RowSearcher registers its scans with this session's cursors.
         */
        final Connection2 session;

        public Source(Connection2 session) {
            this.session = session;
        }
    }
}
