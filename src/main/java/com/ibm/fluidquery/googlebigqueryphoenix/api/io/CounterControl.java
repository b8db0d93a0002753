/*
 * Declares getters and setters for a batch size, row limit, total, depth, count and batch depth, a
 * read-only flags value, an adjustReads call, and paired enter/leave or increment/decrement calls
 * for depth, savepoints and batches.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

public interface CounterControl {
    int getBatchSize();
    void adjustReads(boolean pauseColumn);
    void setBatchSize(int batchSize);
    int getRowLimit();
    int getFlags();
    long getTotal();
    void setRowLimit(int rowLimit);
    void setTotal(long total);
    int getDepth();
    void enterDepth();
    void leaveDepth();
    void setDepth(int depth);
    int getCount();
    void incrementSavepoint();
    void decrementSavepoint();
    void setCount(int count);
    int getBatchDepth();
    void incrementBatch();
    void decrementBatch();
    void setBatchDepth(int batchDepth);
}
