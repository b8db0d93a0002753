/*
 * Declares ten public int constants, LOCAL_MESSAGE_7001 through LOCAL_MESSAGE_7010, each equal to
 * the number in its own name. They sit on a subclass of BaseLocalMessages, beside a private static
 * footprint string that nothing here reads.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseLocalMessages;

public class MessageBase extends BaseLocalMessages {
    private static String footprint = "$Revision$";

    public static final int LOCAL_MESSAGE_7001 = 7001;
    public static final int LOCAL_MESSAGE_7002 = 7002;
    public static final int LOCAL_MESSAGE_7003 = 7003;
    public static final int LOCAL_MESSAGE_7004 = 7004;
    public static final int LOCAL_MESSAGE_7005 = 7005;
    public static final int LOCAL_MESSAGE_7006 = 7006;
    public static final int LOCAL_MESSAGE_7007 = 7007;
    public static final int LOCAL_MESSAGE_7008 = 7008;
    public static final int LOCAL_MESSAGE_7009 = 7009;
    public static final int LOCAL_MESSAGE_7010 = 7010;

}
