package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * The parts that time and timestamp values share: the fraction of the second in nanoseconds and
 * the zone offset in seconds.
 */
public interface ListType {

    public int getNanos();

    public int getZoneOffset();

    /**
     * Number of significant fractional digits, from 0 for whole seconds to 9 for nanoseconds;
     * e.g. 120000000 nanos give 2.
     */
    public default int getScale() {
        int nanos = getNanos();
        // Needed because 0 % 10 is always 0, and the loop below would never end.
        if (nanos == 0) {
            return 0;
        }
        int scale = 9;
        // Each trailing zero drops one digit: 120000000 loses seven zeros to 12, giving scale 2.
        while (nanos % 10 == 0) {
            nanos /= 10;
            scale--;
        }
        return scale;
    }
}
