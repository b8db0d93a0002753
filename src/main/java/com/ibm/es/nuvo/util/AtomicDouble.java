package com.ibm.es.nuvo.util;

/**
 * Reads and writes are plain volatile accesses; only the read-modify-write operations hold the
 * lock, so a concurrent set can be lost by a running add.
 */
public class AtomicDouble {

    public AtomicDouble() {
        m_val = 0.0;
    }

    public AtomicDouble(double val) {
        m_val = val;
    }

    public double get() {
        return m_val;
    }

    public void set(double val) {
        m_val = val;
    }

    /**
     * Add val to the current value and return the result
     */
    public double add(double val) {
        double newVal;
        synchronized (m_lock) {
            newVal = m_val + val;
            m_val = newVal;
        }
        return newVal;
    }

    /**
     * Multiply the current value by val and return the result
     */
    public double multiply(double val) {
        double newVal;
        synchronized (m_lock) {
            newVal = m_val * val;
            m_val = newVal;
        }
        return newVal;
    }

    /**
     * Divide the current value by val and return the result
     */
    public double divide(double val) {
        double newVal;
        synchronized (m_lock) {
            // Follows IEEE rules: dividing by zero gives infinity or NaN rather than throwing.
            newVal = m_val / val;
            m_val = newVal;
        }
        return newVal;
    }

    private Object m_lock = new Object();
    private volatile double m_val;
}
