package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Buffered output of the packets the driver and the engine exchange over a stream.
 */
public class OutputChannel extends DataOutputStream
{
    public OutputChannel(OutputStream out) {
        // Buffered, so written bytes reach the stream only on flush or when the buffer fills.
        super(new BufferedOutputStream(out));
    }
}
