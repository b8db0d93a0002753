package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * The call, row and depth counters of a session. A request context keeps them itself or shares
 * them through its service session.
 */
public interface SessionInfo {

    /**
     * The read flag picks the counter: read calls add to getReadCount, the others to
     * getWriteCount.
     */
    void recordCall(boolean read);

    int getOpenCount();

    void setOpenCount(int value);

    int getReadCount();

    int getWriteCount();

    long getRowOffset();

    /**
     * The delta is an int while the offset is a long.
     */
    void addRowOffset(int delta);

    void setRowOffset(long value);

    int getTxDepth();

    void incrementTxDepth();

    void decrementTxDepth();

    void setTxDepth(int value);

    int getSavepointDepth();

    void incrementSavepoint();

    void decrementSavepoint();

    void setSavepointDepth(int value);

    int getBatchDepth();

    void incrementBatch();

    void decrementBatch();

    void setBatchDepth(int value);
}
