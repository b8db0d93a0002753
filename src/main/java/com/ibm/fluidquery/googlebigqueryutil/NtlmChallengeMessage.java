/*
 * Parses a received NTLM challenge message into fields and renders them as a readable report.
 * parse wraps the bytes in an NtlmBuffer and reads the fixed 56-byte header in order, rejecting a
 * wrong signature, message type or revision byte. It then jumps to the target-name offset and,
 * when the target-info flag is set, copies the target-info block and walks its attribute/value
 * pairs with parseTargetInfo. decode, reached through NtlmMessage.decodeMessage, runs parse on the
 * whole message and formats the stored fields. The getters hold parsed data only after parse or
 * decode has run.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.UnsupportedEncodingException;

/**
*
* NTLM Challenge Message
*/
public class NtlmChallengeMessage extends NtlmMessage
{

    private String signature                = null;
    private int    messageType              = 0;
    private String targetName               = null;
    private int    negotiateFlags           = 0;
    private byte[] serverChallenge          = null;
    /**
     * These attribute fields stay null or 0 unless the matching pair appears in the target info.
     */
    private String netBiosComputerName      = null;
    private String netBiosDomainName        = null;
    private String dnsComputerName          = null;
    private String dnsDomainName            = null;
    private String dnsForestName            = null;
    private int    avFlags                  = 0;
    private String servicePrincipalName     = null;
    private int    timestampLow             = 0;
    private int    timestampHigh            = 0;
    /**
     * Both hold raw bytes exactly as found in the message.
     */
    private byte[] channelBindingHash       = null;
    private byte[] targetInfo               = null;

    /**
     * Filled from header bytes 48-51.
     */
    private byte versionMajor = 0;
    private byte versionMinor = 0;
    private short versionBuild = 0;


    //   offsets and lengths used while parsing the message
    private int targetNameLength            = 0;
    private int targetNameOffset            = 0;
    private int targetInfoLength            = 0;
    private int targetInfoOffset            = 0;

    public void parse( final byte[] buffer) throws ConversionException
    {

        // The buffer wraps the caller's array itself, so parsing reads it in place.
        NtlmBuffer buf = new NtlmBuffer(buffer);

        byte[] sig = buf.readBytes(7);
        try {
      signature = new String (sig, NtlmMessage.asciiCharset );
    } catch (UnsupportedEncodingException ex) {
      throw new ConversionException( 1000, ex.getMessage() );
    }

        // Byte 7 is consumed so that the type field is read from offset 8. Its value is not
        // examined here.
        byte nullByte = buf.getByte(); //skip /0 terminator

        // make sure we are NTLM
        if (signature.equals(NtlmConstants.SIGNATURE) == false)
      throw new ConversionException(1054);

        // Header bytes 8-11.
        messageType = buf.getInt();

        if (messageType != NtlmConstants.MESSAGE_TYPE_CHALLENGE)
      throw new ConversionException(1054);

        // Saved for offset calculations during parsing
        targetNameLength = buf.getShort();
        // Bytes 12-19 hold the target name's length, its max length (read only to advance the
        // cursor) and its offset.
        short targetNameMaxLength = buf.getShort();
        targetNameOffset = buf.getInt();

        // Bytes 20-23. The NEGOTIATE_TARGET_INFO bit decides further down whether a target-info
        // block is read at all.
        negotiateFlags = buf.getInt();

        // Bytes 24-31 hold the server challenge; the next 8 bytes are skipped.
        serverChallenge = buf.getBytes( 8 );
        // Reserved, not used
        byte[] reserved = buf.getBytes( 8 );

        // Saved for offset calculations during parsing
        targetInfoLength = buf.getShort();
        // Bytes 40-47 describe the target-info block in the same length, max, offset layout as the
        // target name.
        short targetInfoMaxLength = buf.getShort();
        targetInfoOffset = buf.getInt();
        // Bytes 48-55 hold the major version, the minor version, a 16-bit build, three skipped
        // bytes, and then the revision byte, which must be 0x0F or the message is rejected with
        // 1054.
        versionMajor = buf.getByte();    //major
        versionMinor = buf.getByte();    //minor
        versionBuild = buf.getShort();   //build
        byte[] resetVersion = buf.getBytes( 3); // rest of version number is not used
        byte ntlmVersion = buf.getByte();
        if (ntlmVersion != 0x0F)
      throw new ConversionException( 1054 );

        // The whole 56-byte header has been read at this point, so the target name is reached by
        // an absolute jump rather than read in sequence. An offset at or past the end of the array
        // fails in setPosition.
        buf.setPosition( targetNameOffset );
        // A targetNameLength of 12 yields a name of 6 UTF-16LE characters.
        byte[] targetNameBytes = buf.readBytes( targetNameLength );
        try {
      targetName =  new String ( targetNameBytes, NtlmMessage.targetNameCharset );
    } catch (UnsupportedEncodingException ex) {
      throw new ConversionException( 1000, ex.getMessage() );
    }

        if ( (negotiateFlags & NtlmConstants.NEGOTIATE_TARGET_INFO) != 0)
        {
            buf.setPosition(targetInfoOffset);
            // This copies the block raw and leaves the cursor past it, which is why the cursor is
            // moved back to the block start before the pairs are walked.
            targetInfo = buf.getBytes( targetInfoLength );
            buf.setPosition(targetInfoOffset);     // reset buffer position for parsing target info
            parseTargetInfo(buf, targetInfoOffset);
        }
    }

    /**
     * Walks attribute/value pairs from the current cursor, so the caller must position the buffer
     * first. Each pair is a 2-byte id and a 2-byte length, both little-endian, followed by the
     * value, and the loop ends at id 0. Each recognized id stores its value in a field, and a
     * repeated id overwrites the earlier value. Example: bytes 01 00 06 00 followed by six bytes
     * set netBiosComputerName to 3 UTF-16LE characters.
     */
    public void parseTargetInfo( final NtlmBuffer buffer,  int infoOffset ) throws ConversionException
    {
        short avId = buffer.getShort();
        short avLen = buffer.getShort();
        while (avId != 0 )
        {
            switch (avId)
            {
                case NtlmConstants.AV_NB_COMPUTER_NAME:
                    byte[] avBytes = buffer.readBytes( avLen);
                    try {
                netBiosComputerName = new String ( avBytes, NtlmMessage.attributeCharset );
              } catch (UnsupportedEncodingException ex) {
                throw new ConversionException( 1000, ex.getMessage() );
              }
                    break;
                case NtlmConstants.AV_NB_DOMAIN_NAME:
                    avBytes = buffer.readBytes( avLen);
                    try {
                netBiosDomainName = new String ( avBytes, NtlmMessage.attributeCharset );
              } catch (UnsupportedEncodingException ex) {
                throw new ConversionException( 1000, ex.getMessage() );
              }
                    break;
                case NtlmConstants.AV_DNS_COMPUTER_NAME:
                    avBytes = buffer.readBytes( avLen);
                    try {
                dnsComputerName = new String ( avBytes, NtlmMessage.attributeCharset );
              } catch (UnsupportedEncodingException ex) {
                throw new ConversionException( 1000, ex.getMessage() );
              }
                    break;
                case NtlmConstants.AV_DNS_DOMAIN_NAME:
                    avBytes = buffer.readBytes( avLen);
                    try {
                dnsDomainName = new String ( avBytes, NtlmMessage.attributeCharset );
              } catch (UnsupportedEncodingException ex) {
                throw new ConversionException( 1000, ex.getMessage() );
              }
                    break;
                case NtlmConstants.AV_DNS_TREE_NAME:
                    avBytes = buffer.readBytes( avLen);
                    try {
                dnsForestName = new String ( avBytes, NtlmMessage.attributeCharset );
              } catch (UnsupportedEncodingException ex) {
                throw new ConversionException( 1000, ex.getMessage() );
              }
                    break;
                case NtlmConstants.AV_FLAGS:
                    // Reads exactly 4 bytes whatever avLen says, so the walk stays aligned only
                    // when the length field matches.
                    avFlags = buffer.getInt();
                    break;
                case NtlmConstants.AV_TIMESTAMP:
                    // Eight bytes in total: the low 32 bits first, then the high 32 bits.
                    timestampLow = buffer.getInt();
                    timestampHigh = buffer.getInt();
                    break;
                case NtlmConstants.AV_SINGLE_HOST:
                    // Single-host data is refused rather than skipped, which ends the whole parse.
                    throw new ConversionException( 1000, "NTLM Challenge Message: Attribute Value Pair Restrictions not supported" );
                case NtlmConstants.AV_TARGET_NAME:
                    avBytes = buffer.readBytes(avLen);
                    try {
                servicePrincipalName = new String ( avBytes, NtlmMessage.attributeCharset );
              } catch (UnsupportedEncodingException ex) {
                throw new ConversionException( 1000, ex.getMessage() );
              }
                       break;
                case NtlmConstants.AV_CHANNEL_BINDINGS:
                    // Kept as raw bytes, avLen long.
                    channelBindingHash = buffer.getBytes( avLen );
                    break;
                default:
                    // No id is skipped, so any id not listed above aborts parsing with 1055, with
                    // the id in the message.
                    throw new ConversionException(1055, String.valueOf(avId));
            }

            // Reads the next pair header. Reading past the end of the array throws 1052, so a list
            // with no terminating 0 id fails instead of looping forever.
            avId = buffer.getShort();
            avLen = buffer.getShort();
        }
    }

    @Override
    public byte[] getBytes() throws ConversionException
    {
        return null;
    }

    public String getSignature() {
        return signature;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getTargetName() {
        return targetName;
    }

    public int getNegotiateFlags() {
        return negotiateFlags;
    }

    public byte[] getServerChallenge() {
        return serverChallenge;
    }

    public String getNetBiosComputerName() {
        return netBiosComputerName;
    }

    public String getNetBiosDomainName() {
        return netBiosDomainName;
    }

    public String getDnsComputerName() {
        return dnsComputerName;
    }

    public String getDnsDomainName() {
        return dnsDomainName;
    }

    public String getDnsForestName() {
        return dnsForestName;
    }

    public int getAvFlags() {
        return avFlags;
    }

    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    public int getTimestampLow() {
        return timestampLow;
    }

    public int getTimestampHigh() {
        return timestampHigh;
    }

    public byte[] getChannelBindingHash() {
        return channelBindingHash;
    }
    public byte getVersionMajor()
    {
        return versionMajor;
    }
    public byte getVersionMinor()
    {
        return versionMinor;
    }
    public short getVersionBuild()
    {
        return versionBuild;
    }

    public byte[] getTargetInfo()
    {
        return targetInfo;
    }

    @Override
    protected String decode( final byte[] message) throws ConversionException
    {
        StringBuilder result = new StringBuilder();
        // decode re-runs parse on the complete message from byte 0, so the printed fields come
        // from this call even if the object was parsed before.
        parse(message);

        result.append("Signature:          ");
        // The signature and type lines print the constants, not the parsed values. parse would
        // already have thrown if those values differed.
        result.append(NtlmConstants.SIGNATURE);
        result.append(NtlmMessage.getLineSeparator());
        result.append("Message Type:       ");
        result.append("Challenge(");
        result.append(NtlmConstants.MESSAGE_TYPE_CHALLENGE);
        result.append(")");
        result.append(NtlmMessage.getLineSeparator());
        result.append("Target Name Offset: ");
        // Offsets print in hex and lengths in decimal: offset 0x38 with length 12 prints "38
        // Length: 12".
        result.append(Integer.toHexString(targetNameOffset));
        result.append(" Length: ");
        result.append(targetNameLength);
        result.append(NtlmMessage.getLineSeparator());
        result.append("Target Name:        ");
        result.append(targetName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("Negotiate Flags:  ");
        result.append(NtlmMessage.getLineSeparator());
        // One line listing every set flag name, each followed by '|'.
        result.append(NtlmMessage.negotiateFlagNames(negotiateFlags));
        result.append(NtlmMessage.getLineSeparator());
        result.append("Server Challenge:   ");
        // The eight challenge bytes print as 16 lowercase hex digits with no separators.
        result.append(NtlmMessage.bytesToString(serverChallenge));
        result.append(NtlmMessage.getLineSeparator());

        result.append("Target Info Offset:        ");
        result.append(Integer.toHexString(targetInfoOffset));
        result.append(" Length: ");
        result.append(targetInfoLength);
        result.append(NtlmMessage.getLineSeparator());
        result.append("Target Info:      ");
        result.append(NtlmMessage.getLineSeparator());

        // A pair value prints as "null" when the attribute was absent, since its field keeps its
        // initial null.
        result.append("   Net Bios Computer Name: ");
        result.append(netBiosComputerName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Net Bios Domain Name:   ");
        result.append(netBiosDomainName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   DNS Computer Name:      ");
        result.append(dnsComputerName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   DNS Domain Name:        ");
        result.append(dnsDomainName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   DNS Forrest Name:       ");
        result.append(dnsForestName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Flags:                  ");
        result.append(avFlags);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Timestamp:              ");
        // The high word prints first, then the low word, both as signed decimal ints.
        result.append(timestampHigh);
        result.append(" ");
        result.append(timestampLow);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Service Principle Name: ");
        result.append(servicePrincipalName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Channel Binding Hash:   ");
        result.append(channelBindingHash);
        result.append(NtlmMessage.getLineSeparator());

        return result.toString();
    }
}
