package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

import java.util.ArrayList;

/**
 * Errors queued in the order they arrived, the oldest first.
 */
public class KeyColumn extends ArrayList<PhoenixException>
{
    private static final long serialVersionUID = 1L;

    /**
     * Drops the first error and does nothing on an empty list instead of throwing.
     */
    public void removeOldest() {
        if (!isEmpty()) {
            remove(0);
        }
    }
}
