/*
 * Checks that an exclusive request interrupted while it waits behind a shared holder no longer
 * holds back later shared requests on the same gate.
 */
package com.ibm.es.nuvo.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The shared/exclusive gate.
 */
public class ReadWriteGateTest
{
    @Test
    public void interruptedExclusiveRequestDoesNotHoldBackSharedOnes() throws Exception
    {
        ReadWriteGate gate = new ReadWriteGate();
        // The main thread keeps its shared hold for the whole test, so the writer's exclusive
        // request has to wait.
        gate.getShared();
        Thread writer = new Thread(() -> {
            try {
                gate.getExclusive();
            } catch (InterruptedException e) {
                // expected
            }
        });
        writer.start();
        // Polls until the writer is parked inside getExclusive, so the interrupt lands while it
        // waits rather than before it asks.
        while (writer.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        writer.interrupt();
        writer.join();

        Thread reader = new Thread(() -> {
            try {
                gate.getShared();
            } catch (InterruptedException e) {
                // left waiting
            }
        });
        reader.start();
        // Waits at most five seconds; a reader still alive after that is taken as blocked.
        reader.join(5000);
        boolean waiting = reader.isAlive();
        // Frees a blocked reader so it does not outlive the test.
        reader.interrupt();
        assertFalse("a shared request still waits for the interrupted exclusive one", waiting);
    }
}
