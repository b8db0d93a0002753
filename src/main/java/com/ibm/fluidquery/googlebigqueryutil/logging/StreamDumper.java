/*
 * Renders stream entries as a hex dump with one line per lineWidth bytes, reading each entry's
 * bytes from a shared circular buffer. write prints a Send or Receive header whenever the origin
 * changes and notes bytes that are no longer cached. On the outgoing side it merges annotations,
 * then calls dumpBytes, which places annotation text and masked runs at byte offsets counted in
 * totalBytes. flushLine writes any partial line and the byte total that closes a section.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket;
import com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket.TraceEvent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;

public class StreamDumper {
    private OutputStreamWriter writer;
    private final byte[] buffer;
    private final int bufferLimit;
    private final int lineWidth;
    private final byte[] lineBytes;
    /**
     * Number of bytes waiting in lineBytes; a line is emitted when it reaches lineWidth.
     */
    private int lineFill = 0;
    /**
     * Byte offset within the current section; annotation offsets are matched against it, and it is
     * reset when a section closes.
     */
    private int totalBytes = 0;
    /**
     * Remaining bytes to show as '*' after an annotation of type 1.
     */
    private int skipCount = 0;
    private int uncachedBytes = 0;
    private final StringBuilder lineBuilder = new StringBuilder();
    LogEntry.EntryOrigin origin;
    protected LinkedList<TraceEvent> annotations = new LinkedList();
    private boolean showAscii;

    public OutputStreamWriter getWriter() {
        return this.writer;
    }

    public void setWriter(OutputStreamWriter writer) {
        this.writer = writer;
    }

    public void setShowAscii(boolean showAscii) {
        this.showAscii = showAscii;
    }

    public StreamDumper(OutputStreamWriter writer, byte[] buffer, int bufferLimit, int lineWidth, boolean showAscii) {
        this.buffer = buffer;
        this.bufferLimit = bufferLimit;
        this.showAscii = showAscii;
        this.lineWidth = lineWidth;
        this.lineBytes = new byte[lineWidth];
        this.writer = writer;
    }

    public void beginAttemptedRead() throws IOException {
        // Closes the current section with its total before marking the dumper as reading, so a
        // following ATTEMPTING_READ entry adds no new header.
        this.flushLine(true);
        this.origin = LogEntry.EntryOrigin.ATTEMPTING_READ;
    }

    public void write(LogEntry.StreamLogEntry entry) throws IOException {
        // For example, byteCount 10 with bytesCompleted 4 gives 6 bytes that are counted but not
        // shown, followed by 4 bytes read from the buffer.
        this.uncachedBytes = entry.byteCount - entry.bytesCompleted;
        if (this.origin != entry.origin) {
            // startEntry runs before annotations are merged because it clears them.
            this.startEntry(entry);
        }
        if (0 != this.uncachedBytes) {
            this.lineBuilder.setLength(0);
            this.lineBuilder.append("*** The next ").append(this.uncachedBytes).append(" bytes are no longer in the cache ***\n");
            this.writer.write(this.lineBuilder.toString());
        }
        if (LogEntry.EntryOrigin.OUT_STREAM == entry.origin && null != entry.annotations && !entry.annotations.isEmpty()) {
            if (null == this.annotations) {
                // Adopts the entry's own list, so removals made by applyAnnotations drain that
                // list.
                this.annotations = entry.annotations;
            } else {
                for (TraceEvent event : entry.annotations) {
                    this.annotations.add(event);
                }
            }
        }
        this.dumpBytes(entry);
    }

    /**
     * Runs once per byte of the entry. Uncached bytes add nothing to the line and leave position
     * where it is, so position must point at the first cached byte. Masked bytes add '*' and still
     * advance position past the real byte when it is cached.
     */
    void dumpBytes(LogEntry.StreamLogEntry entry) throws IOException {
        int index = 0;
        while (index < entry.byteCount) {
            this.applyAnnotations(entry);
            if (this.skipCount > 0) {
                --this.skipCount;
                this.lineBytes[this.lineFill++] = 42;
                if (0 == this.uncachedBytes) {
                    ++entry.position;
                }
            } else if (0 == this.uncachedBytes) {
                this.lineBytes[this.lineFill++] = this.buffer[entry.position++];
            }
            // Wraps around the circular buffer; with bufferLimit 4096, reading index 4095 moves
            // position to 4096, which becomes 0.
            if (entry.position >= this.bufferLimit) {
                entry.position = 0;
            }
            if (this.lineFill == this.lineWidth) {
                String line = this.formatLine(this.lineBytes, this.lineWidth);
                this.writer.write(line);
                this.lineFill = 0;
            }
            if (0 != this.uncachedBytes) {
                --this.uncachedBytes;
            }
            ++index;
            // Uncached bytes also count, so annotation offsets and the printed total include them.
            ++this.totalBytes;
        }
    }

    /**
     * Only outgoing data is annotated, and only the head event is checked for each byte; it fires
     * when its offset equals the section offset in totalBytes.
     */
    protected void applyAnnotations(LogEntry.StreamLogEntry entry) throws IOException {
        if (LogEntry.EntryOrigin.OUT_STREAM == entry.origin && null != this.annotations && !this.annotations.isEmpty()) {
            TraceEvent thisEvent = this.annotations.getFirst();
            if (thisEvent.offset == this.totalBytes) {
                if (null != thisEvent.text) {
                    // A section break flushes the line and prints the total, which also resets
                    // totalBytes, so later offsets count from the new section.
                    this.flushLine(thisEvent.sectionBreak && this.totalBytes > 0);
                    this.lineBuilder.setLength(0);
                    this.lineBuilder.append(thisEvent.text);
                    if (this.lineFill > 0) {
                        this.lineBuilder.append(" (at offset ").append(this.lineFill).append(')');
                    }
                    this.lineBuilder.append('\n');
                    this.writer.write(this.lineBuilder.toString());
                }
                // Type 1 masks the next length bytes as '*'.
                if (thisEvent.type == 1) {
                    this.skipCount = thisEvent.length;
                }
                this.annotations.removeFirst();
            }
        }
    }

    protected void startEntry(LogEntry.StreamLogEntry entry) throws IOException {
        // A read attempt keeps the line and the count that are already open; any other origin
        // closes them first.
        if (LogEntry.EntryOrigin.ATTEMPTING_READ != entry.origin) {
            this.flushLine(true);
        }
        this.lineBuilder.setLength(0);
        this.lineBuilder.append('\n');
        if (LogEntry.EntryOrigin.OUT_STREAM == entry.origin) {
            this.lineBuilder.append("Send :");
        } else {
            // Incoming data and read attempts share the Receive header.
            this.lineBuilder.append("Receive :");
        }
        Date date = new Date(entry.timestamp);
        this.lineBuilder.append(date.toString() + " : " + date.getTime());
        this.lineBuilder.append('\n');
        this.writer.write(this.lineBuilder.toString());
        this.annotations = null;
        this.skipCount = 0;
        this.totalBytes = 0;
        this.origin = entry.origin;
    }

    /**
     * Builds hex pairs, pads missing bytes with three spaces each so the text columns line up,
     * then adds the ASCII rendering; showAscii adds a third column drawn from toEbcdicChar.
     */
    protected String formatLine(byte[] bytes, int validCount) {
        int index;
        int fill = this.lineWidth - validCount;
        this.lineBuilder.setLength(0);
        for (index = 0; index < validCount; ++index) {
            char[] pair = TracingSocket.toHexPair(bytes[index]);
            this.lineBuilder.append(Character.toString(pair[0])).append(Character.toString(pair[1])).append(' ');
        }
        for (index = 0; index < fill; ++index) {
            this.lineBuilder.append("   ");
        }
        this.lineBuilder.append("    ");
        for (index = 0; index < validCount; ++index) {
            this.lineBuilder.append(Character.toString(TracingSocket.toAsciiChar(bytes[index])));
        }
        if (this.showAscii) {
            for (index = 0; index < fill; ++index) {
                this.lineBuilder.append(' ');
            }
            this.lineBuilder.append("    ");
            for (index = 0; index < validCount; ++index) {
                this.lineBuilder.append(Character.toString(TracingSocket.toEbcdicChar(bytes[index])));
            }
        }
        this.lineBuilder.append('\n');
        return this.lineBuilder.toString();
    }

    /**
     * A partial line is always written; the total and the reset of totalBytes happen only when
     * writeTotal is true, and no total line appears for an empty section.
     */
    public void flushLine(boolean writeTotal) throws IOException {
        String line;
        if (0 != this.lineFill) {
            line = this.formatLine(this.lineBytes, this.lineFill);
            this.writer.write(line);
            this.lineFill = 0;
        }
        if (writeTotal) {
            if (0 != this.totalBytes) {
                this.lineBuilder.setLength(0);
                this.lineBuilder.append("Bytes ").append(this.origin == LogEntry.EntryOrigin.OUT_STREAM ? "Sent" : "Received").append(" : ").append(this.totalBytes).append("\n");
                this.writer.write(this.lineBuilder.toString());
            }
            this.totalBytes = 0;
        }
    }

}
