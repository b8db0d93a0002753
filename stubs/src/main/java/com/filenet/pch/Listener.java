/*
 * Stand-in for outside code that can't be had: the performance meter listener the queue monitor
 * publishes its figures to. Here it is a simple in-memory registry of named meters.
 */
package com.filenet.pch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Listener
{
    private final Map<String, Meter> meters = new ConcurrentHashMap<String, Meter>();

    /**
     * @param application name of the application the meters belong to
     * @param version its version
     * @param host host the meters are published to (none: this process)
     * @param installPath install directory of the application
     * @param configFile listener settings (none: defaults)
     * @param enabled whether the meters are published
     */
    public Listener(String application, String version, String host, String installPath, String configFile, boolean enabled)
    {
    }

    /**
     * @return the meter of that name, made on first use
     */
    public Meter lookupMeter(String name)
    {
        return meters.computeIfAbsent(name, n -> new Meter());
    }

    /**
     * The last value set for a name.
     */
    public static class Meter
    {
        private final AtomicLong value = new AtomicLong();

        public void setValue(long newValue)
        {
            value.set(newValue);
        }
    }
}
