/*
 * Exposes JniCommunicator unchanged: both overrides only delegate to the superclass, and the
 * segment and driver names go straight to its constructor.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.entry;

import com.ibm.fluidquery.phoenix.api.core.JniCommunicator;

public class JniResult extends JniCommunicator {

    public JniResult(String segmentName, String driverName) {
        super(segmentName, driverName);
    }

    @Override
    public byte[] loadDriver(String driverName) {
        return super.loadDriver(driverName);
    }

    @Override
    public byte[] execute(byte[] command) {
        return super.execute(command);
    }
}
