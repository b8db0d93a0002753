package com.ibm.fluidquery.googlebigqueryutil;

/**
 * NTLM protocol constants.
 *
 */
public class NtlmConstants
{

    /**
     * Compared only with the first seven message bytes; the terminator byte is checked separately.
     */
    public static final String SIGNATURE="NTLMSSP";

    //    Message Types
    public static final int MESSAGE_TYPE_NEGOTIATE=1;
    /**
     * Values of the 32-bit message type field at offset 8.
     */
    public static final int MESSAGE_TYPE_CHALLENGE=2;
    public static final int MESSAGE_TYPE_AUTHENTICATE=3;

//    Negotiate flags
    public static final int NEGOTIATE_56                          = 0x80000000;
    public static final int NEGOTIATE_KEY_EXCH                    = 0x40000000;
    public static final int NEGOTIATE_128                         = 0x20000000;
    public static final int NEGOTIATE_VERSION                     = 0x02000000;  // Version present in messages
    public static final int NEGOTIATE_TARGET_INFO                 = 0x00800000;  // TargetInfo (AV_PAIR) present in messages
    public static final int REQUEST_NON_NT_SESSION_KEY            = 0x00400000;
    public static final int NEGOTIATE_IDENTIFY                    = 0x00100000;  // Server identification vs impersonation
    public static final int NEGOTIATE_EXTENDED_SESSIONSECURITY    = 0x00080000;
    public static final int TARGET_TYPE_SERVER                    = 0x00020000;  // TargetName is a server name
    public static final int TARGET_TYPE_DOMAIN                    = 0x00010000;  // TargetName is a domain name
    public static final int NEGOTIATE_ALWAYS_SIGN                 = 0x00008000;
    public static final int NEGOTIATE_OEM_WORKSTATION_SUPPLIED    = 0x00002000;  // OEM Workstation field in use
    public static final int NEGOTIATE_OEM_DOMAIN_SUPPLIED         = 0x00001000;        // OEM Domain field in use
    public static final int NEGOTIATE_ANONYMOUS                   = 0x00000800;
    public static final int NEGOTIATE_NTLM                        = 0x00000200;
    public static final int NEGOTIATE_LM_KEY                      = 0x00000080;
    public static final int NEGOTIATE_DATAGRAM                    = 0x00000040;
    public static final int NEGOTIATE_SEAL                        = 0x00000020;  // Seal (encrypt) with new key
    public static final int NEGOTIATE_SIGN                        = 0x00000010;  // Sign with new key
    public static final int REQUEST_TARGET                        = 0x00000004;  // Respond with target ID
    public static final int NEGOTIATE_OEM                         = 0x00000002;  // OEM strings
    public static final int NEGOTIATE_UNICODE                     = 0x00000001;  // Unicode strings

//    NTLM Value Pair attribute Ids
    public static final int AV_EOL                    = 0x0000;       //indicates that this is the last AV_PAIR in the list.
    /**
     * Ids in the target info list. They are matched against signed shorts, and all of them fit in
     * 15 bits, so sign extension never changes a match.
     */
    public static final int AV_NB_COMPUTER_NAME       = 0x0001;       //The server's NetBIOS computer name, in Unicode, not null-terminated.
    public static final int AV_NB_DOMAIN_NAME         = 0x0002;       //The server's NetBIOS domain name, in Unicode, not null-terminated.
    public static final int AV_DNS_COMPUTER_NAME      = 0x0003;       //The fully qualified domain name of the computer.
    public static final int AV_DNS_DOMAIN_NAME        = 0x0004;       //The fully qualified domain name of the domain.
    public static final int AV_DNS_TREE_NAME          = 0x0005;       //The fully qualified domain name of the forest.
    public static final int AV_FLAGS                  = 0X0006;       //A 32-bit value indicating server or client configuration.
    public static final int AV_TIMESTAMP              = 0x0007;       //The server local time as two little-endian 32-bit values.
    public static final int AV_SINGLE_HOST            = 0x0008;       //Single host data.
    public static final int AV_TARGET_NAME            = 0x0009;       //The SPN of the target server, in Unicode, not null-terminated.
    public static final int AV_CHANNEL_BINDINGS       = 0x000A;       //A channel bindings hash.

    public static final byte[] KEY_BYTES = { 0x31, 0x6F, 0x74, 0x55, 0x01, 0x01, 0x7A, 0x5E };
}
