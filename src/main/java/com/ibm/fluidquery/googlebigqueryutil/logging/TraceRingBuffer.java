package com.ibm.fluidquery.googlebigqueryutil.logging;

import com.ibm.fluidquery.googlebigqueryutil.logging.LogEntry.EntryOrigin;
import com.ibm.fluidquery.googlebigqueryutil.logging.LogEntry.StreamLogEntry;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

/**
 * This class implements a ring buffer of LogEntry objects in a native Java
 * array. The byte array contains the stream data in a round robin order. This
 * class is not thread safe and requires external synchronization if used by
 * multiple threads.
 */

public class TraceRingBuffer {

    /**
     * A fixed-size circular array of entries. nextSlot is the next write, and once full it
     * overwrites the oldest entry. Null slots occur only before the first wrap or after reset.
     */
    private final LogEntry[] handlers;
    /**
     * Circular stream bytes. freeSpace equals capacity minus the bytes still owned by live stream
     * entries.
     */
    private final byte[] buffer;
    private int writeIndex = 0;
    private final int capacity;
    private int freeSpace = 0;
    private int nextSlot;
    private int bytesPerLine = 16;
    private boolean enabled = true;
    private int recordCount = 0;
    /**
     * Null until dump supplies a writer, so the formatter starts without one.
     */
    private OutputStreamWriter writer;
    
    StreamDumper formatter;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This flag controls only the formatter's ASCII display.
     */
    public void setEnabled(boolean trace) {
        this.enabled = trace;
        if (null != formatter) {
            formatter.setShowAscii(trace);
        }
    }

    public int getBytesPerLine() {
        return bytesPerLine;
    }

    public void setBytesPerLine(int bytesPerLine) {
        this.bytesPerLine = bytesPerLine;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Construct a new instance with the ability to store maxElements number of
     * events, with a max size of maxStreamBytes of stream data.
     *
     * @param maxElements The number of events to record.
     * @param maxStreamBytes The maximum number of bytes of stream data to
     * record.
     */
    public TraceRingBuffer(int maxElements, int maxStreamBytes) {

        this.capacity = maxStreamBytes;

        handlers = new LogEntry[maxElements];
        buffer = new byte[capacity];
        freeSpace = maxStreamBytes;
        
        formatter = new StreamDumper(writer, buffer, capacity, bytesPerLine, enabled);
    }

    /**
     * Add a non-stream record to the ring buffer manager. This is seperated
     * from the buffer data so that it is available if there is no buffer
     * capacity.
     *
     * @param rec The record to add.
     */
    public void addRecord(LogEntry rec) {
        // recordCount counts every entry ever added, and reset does not clear it.
        handlers[nextSlot++] = rec;
        if (nextSlot >= handlers.length) {
            nextSlot = 0;
        }

        ++recordCount;
    }

    /**
     * Add a stream record handler. This manages subordinate data in the ring
     * buffer.
     *
     * @param rec The record to add.
     * @param snapshot The snapshot to add from.
     */
    public void writeStream(StreamLogEntry rec, byte[] snapshot) {

        // The entry about to be overwritten gives its remaining bytes back to freeSpace first;
        // otherwise they would stay counted as used.
        LogEntry collidingRecord = handlers[nextSlot];
        if ((null != collidingRecord)
                && ((collidingRecord.origin == EntryOrigin.IN_STREAM)
                || (collidingRecord.origin == EntryOrigin.OUT_STREAM))) {
            StreamLogEntry collidingStream = (StreamLogEntry) collidingRecord;
            freeSpace += collidingStream.bytesCompleted;
            collidingStream.bytesCompleted = 0;
        }

        // If we have no bytes, we'll still stash a record, but we won't read or 
        // write any bytes from the buffer.
        if (rec.byteCount <= 0) {
            rec.position = -1;
            rec.bytesCompleted = 0;
            addRecord(rec);
            return;
        }

        // How many bytes should we write. If the stream adds a partial number
        // of bytes and then it rolls over completely, our write index
        // would start to aim backwards. So once we go past our capacity, we
        // reset to zero. We then qualify the number of bytes being added to
        // our capacity.
        int byteCount = rec.byteCount;
        // An oversized record keeps only capacity bytes, written from offset 0. For example, with
        // capacity 1024 a 3000-byte record stores 1024 bytes.
        if (byteCount >= capacity) {
            byteCount = capacity;
            writeIndex = 0;
        }

        // Make room in our ring buffer.
        makeRoom(byteCount);

        // Next copy the bytes. If the number we are copying goes past our buffer
        // bounds, then we copy the first part and leave the remainder for a second
        // operation.    
        int startPosition = writeIndex;
        // copyBytes reads rec.position as the source offset into snapshot. The position is
        // reassigned to the buffer offset only after the copy.
        copyBytes(rec, snapshot, byteCount);

        rec.bytesCompleted = byteCount;
        rec.position = startPosition;
        addRecord(rec);
    }

    /**
     * Make room for a new stream event in the ring buffer. This may consume
     * partial bytes from streams already recorded.
     *
     * @param byteCount The number of bytes to free. This may not be consecutive
     * bytes in the buffer.
     */
    void makeRoom(int byteCount) {

        // Bump down until we have enough space to add the new bytes.
        int oldestIndex = handlers[nextSlot] == null ? 0 : nextSlot;

        // Stops when enough space is free or when an empty slot shows there are no more entries to
        // evict.
        while ((freeSpace < byteCount)
                && ((oldestIndex >= handlers.length) || (handlers[oldestIndex] != null))) {

            LogEntry rec = handlers[oldestIndex++];

            if ((rec.origin == EntryOrigin.IN_STREAM)
                    || (rec.origin == EntryOrigin.OUT_STREAM)) {
                StreamLogEntry stream = (StreamLogEntry) rec;
                // Takes only the shortfall. Needing 100 with 30 free takes at most 70 bytes from
                // this stream, which keeps its tail.
                int needed = byteCount - freeSpace;
                freeSpace += consume(stream, needed);
            }

            if (oldestIndex >= handlers.length) {
                oldestIndex = 0;
            }
        }
    }

    /**
     * Consume bytes from the buffer
     *
     * @param rec The stream whose bytes are being consumed
     * @param capacityNeeded The amount of space we need.
     */
    private int consume(StreamLogEntry rec, int capacityNeeded) {

        int recovered = 0;
        // An entry already fully consumed, or stored without bytes, frees nothing.
        if (rec.bytesCompleted < 1) {
            return recovered;
        }

        // Take no more than the bytes needed.
        int bytesToConsume = java.lang.Math.min(rec.bytesCompleted, capacityNeeded);
        recovered += bytesToConsume;

        rec.bytesCompleted -= bytesToConsume;

        // If we have more bytes, simply bump the start index.
        if (rec.bytesCompleted > 0) {
            // Wraps the start. With capacity 1024, position 1000 and 50 consumed, the new position
            // is 26.
            rec.position += bytesToConsume;
            if (rec.position >= capacity) {
                rec.position -= capacity;
            }
        } else {
            // If we have no bytes completed, mark as not current. Any entry with a
            // position of -1 is ignored.
            rec.position = -1;
        }

        return recovered;
    }

    /**
     * Copy the bytes at the new record to the buffer.
     *
     * @param rec The record to add.
     * @param stream The snapshot to copy the bytes from.
     * @param byteCount The limit on the number of bytes to write
     */
    private void copyBytes(StreamLogEntry rec, byte[] stream, int byteCount) {

        // If we can write off the end, we write the first part and we have
        // a second step to perform.
        int firstByteCount = java.lang.Math.min(byteCount, capacity - writeIndex);
        if (firstByteCount > 0) {
            System.arraycopy(stream, rec.position, buffer,
                    writeIndex,
                    firstByteCount);
            freeSpace -= firstByteCount;
            writeIndex += firstByteCount;
            if (writeIndex >= capacity) {
                writeIndex = 0;
            }
        }

        // Now handle the rollover. We take the remaining bytes and write them
        // with the source byte starting with the amount already written.
        if (firstByteCount < byteCount) {
            int byteCount2 = byteCount - firstByteCount;
            System.arraycopy(stream, rec.position + firstByteCount, buffer,
                    writeIndex, byteCount2);
            writeIndex += byteCount2;
            freeSpace -= byteCount2;
            if (writeIndex >= capacity) {
                writeIndex = 0;
            }
        }
    }

    /**
     * Reset the ring buffer to its initial state.
     */
    public void reset() {
        // Slots fill in order from 0, so the first null means the rest are null too.
        for (int i = 0; i < handlers.length; ++i) {
            if (null != handlers[i]) {
                handlers[i] = null;
            } else {
                break;
            }
        }

        nextSlot = 0;
        writeIndex = 0;
        freeSpace = capacity;
    }

    /**
     * Dump the trace records to a stream.
     *
     * @param writer The stream to write to.
     * @throws Exception If there are any failures.
     */
    public void dump(OutputStreamWriter writer) throws Exception {

        this.writer = writer;
        
        formatter.setWriter(writer);
        // An empty slot 0 means nothing was ever recorded since construction or reset.
        if (handlers[0] == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(bytesPerLine * 6);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ss.SSSS");
        // Output starts at the oldest entry and proceeds in insertion order.
        int index = handlers[nextSlot] == null ? 0 : nextSlot;
        do {
            sb.setLength(0);
            LogEntry rec = handlers[index++];
            switch (rec.origin) {
                case LOGGER:
                    sb.append(sdf.format(rec.timestamp)).append(" - ")
                            .append(rec.timestamp).append(" - ")
                            .append(rec.context);
                    break;

                case IN_STREAM:
                case OUT_STREAM:
                    formatter.write((StreamLogEntry) rec);
                    break;

                case ATTEMPTING_READ:
                    formatter.beginAttemptedRead();
                    break;

                default:
                    sb.append("Unknown record type " + rec.origin.toString());
                    break;

            }

            // Pending formatter output is flushed before this text line so stream dumps and text
            // lines stay in order.
            if (sb.length() > 0) {
                formatter.flushLine(true);
                sb.append("\r\n");
                writer.write(sb.toString());
            }

            if (index >= handlers.length) {
                index = 0;
            }
        } while (index != nextSlot && (index >= handlers.length || handlers[index] != null));
        
        formatter.flushLine(true);
    }

}
