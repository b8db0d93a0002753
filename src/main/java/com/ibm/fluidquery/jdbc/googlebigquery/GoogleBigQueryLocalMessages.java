/*
 * Holds eighteen public integer codes, MESSAGE_CODE_10600 to MESSAGE_CODE_10617, in a subclass of
 * CloudMessages; each constant equals the number in its name. The values form one unbroken run of
 * consecutive integers. The class adds no methods or fields beyond these constants.
 */
package com.ibm.fluidquery.jdbc.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.api.CloudMessages;

public class GoogleBigQueryLocalMessages extends CloudMessages {
    /**
     * As compile-time constants, these values are copied into any class that uses them, so
     * changing a number means recompiling those classes.
     */
    public static final int MESSAGE_CODE_10600 = 10600;
    public static final int MESSAGE_CODE_10601 = 10601;
    public static final int MESSAGE_CODE_10602 = 10602;
    public static final int MESSAGE_CODE_10603 = 10603;
    public static final int MESSAGE_CODE_10604 = 10604;
    public static final int MESSAGE_CODE_10605 = 10605;
    public static final int MESSAGE_CODE_10606 = 10606;
    public static final int MESSAGE_CODE_10607 = 10607;
    public static final int MESSAGE_CODE_10608 = 10608;
    public static final int MESSAGE_CODE_10609 = 10609;
    public static final int MESSAGE_CODE_10610 = 10610;
    public static final int MESSAGE_CODE_10611 = 10611;
    public static final int MESSAGE_CODE_10612 = 10612;
    public static final int MESSAGE_CODE_10613 = 10613;
    public static final int MESSAGE_CODE_10614 = 10614;
    public static final int MESSAGE_CODE_10615 = 10615;
    public static final int MESSAGE_CODE_10616 = 10616;
    public static final int MESSAGE_CODE_10617 = 10617;
}
