/*
 * Builds and decodes the NTLM Negotiate message, type 1 of the handshake. The domain constructor
 * encodes the upper-cased domain, the local host name and the signature. getBytes lays these out
 * as a fixed 40-byte header followed by the domain and workstation payloads, and getMessageLength
 * must predict that same size because getBytes checks it. The no-argument constructor leaves the
 * byte fields null for the reading side, where decode renders a raw message as labelled text
 * lines.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.UnsupportedEncodingException;

public class NtlmNegotiateMessage extends NtlmMessage {
	private int messageType = 1;
	private int negotiateFlags = 0xE208B2B7;
	private byte[] signature = null;
	private byte[] workstationBytes = null;
	private byte[] domainBytes = null;
	private byte productMajorVersion = 0x5;
	private byte productMinorVersion = 0x1;
	private short productBuild = 0xA28;

	/**
	 * Blank constructor, used for reading a Negotiate message.
	 */
	public NtlmNegotiateMessage() {
	}

	/**
	 * Main constructor, used for writing a NTLM Negotiate message. We assume you want a message with
	 * version information included and extended NTLM session response(NTLM2)
	 * 
	 * @param domain
	 *            the domain to pass with the message.
	 * @throws ConversionException
	 */
	public NtlmNegotiateMessage(String domain) throws ConversionException {
		super();
		// A null domain fails with error 1066 before any encoding; an empty domain is allowed and
		// yields a zero-length payload.
		if (domain == null) {
			throw new ConversionException(1066);
		}

		domain = domain.toUpperCase();

		try {
			domainBytes = domain.getBytes(unicodeCharset);
		} catch (Exception e) {
			throw new ConversionException(1057, e.getMessage());
		}

		// The workstation field always carries this machine's host name, not a value supplied by
		// the caller.
		String workStation = getLocalHostName();

		try {
			workstationBytes = workStation.getBytes(unicodeCharset);
		} catch (Exception e) {
			throw new ConversionException(1057, e.getMessage());
		}

		try {
			signature = "NTLMSSP".getBytes(asciiCharset);
		} catch (Exception e) {
			throw new ConversionException(1057, e.getMessage());
		}
	}

	/*
	 * Get the message as a byte array
	 */
	@Override
	public byte[] getBytes() throws ConversionException {
		int bytesLength = getMessageLength();
		NtlmBuffer pwrit = new NtlmBuffer(bytesLength);
		// Payloads start right after the fixed header: 8 bytes of signature and terminator, 4 of
		// type, 4 of flags, 8 for each of the domain and workstation descriptors and 8 of version
		// make 40.
		int offset = 40;

		// write data into buffer
		pwrit.writeBytes(signature);
		// Terminates the seven-byte signature so that it fills eight bytes.
		pwrit.add((byte) 0);
		pwrit.add(messageType);
		pwrit.add(negotiateFlags);

		if (domainBytes != null) {
			// Each descriptor holds the length twice and then the payload offset; with a 10-byte
			// domain the domain sits at offset 40 and the workstation offset becomes 50.
			short domainSize = (short) domainBytes.length;
			pwrit.add(domainSize);
			pwrit.add(domainSize);
			pwrit.add(offset);
			offset += domainSize;
		} else {
			pwrit.add((short) 0);
			pwrit.add((short) 0);
			pwrit.add(offset);
		}

		if (workstationBytes != null) {
			short workStationSize = (short) workstationBytes.length;
			pwrit.add(workStationSize);
			pwrit.add(workStationSize);
			pwrit.add(offset);
			offset += workStationSize;
		} else {
			pwrit.add((short) 0);
			pwrit.add((short) 0);
			pwrit.add(offset);
		}

		pwrit.add(productMajorVersion);
		pwrit.add(productMinorVersion);
		pwrit.add(productBuild);

		int negVersion = 0x0F000000;

		pwrit.add(negVersion);
		// Payloads are written in the same order in which their offsets were assigned, domain
		// first, so the descriptors point at the right bytes.
		if (domainBytes != null) {
			pwrit.writeBytes(domainBytes);
		}

		if (workstationBytes != null) {
			pwrit.writeBytes(workstationBytes);
		}

		// Catches any disagreement between getMessageLength and the bytes actually written; a
		// mismatch raises error 1051 instead of returning the array.
		if (pwrit.getPosition() != pwrit.getCapacity()) {
			throw new ConversionException(1051);
		}

		return pwrit.getBytes();
	}

	/**
	 * The length of this message.
	 * @return the length of the message.
	 */
	public int getMessageLength() {
		// This is the fixed header size counted in getBytes, plus the two payload lengths.
		int messageLength = 40;
		if (domainBytes != null) {
			messageLength += domainBytes.length;
		}
		if (workstationBytes != null) {
			messageLength += workstationBytes.length;
		}
		return messageLength;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String decode(byte[] bytes) throws ConversionException {
		NtlmBuffer rdr = new NtlmBuffer(bytes);
		StringBuilder sb = new StringBuilder();

		byte[] signature = null;
		String sig = null;

		// read signature
		signature = rdr.readBytes(7);
		try {
			sig = new String(signature, asciiCharset);
		} catch (UnsupportedEncodingException e) {
			throw new ConversionException(1000, e.getMessage());
		}

		// Skips the zero byte that follows the signature.
		rdr.getByte();
		sb.append("Signature:          ");
		sb.append(sig);
		sb.append(NtlmMessage.getLineSeparator());

		// read messageType
		int messageType = rdr.getInt();
		sb.append("Message Type:       ");
		sb.append("Negotiate");
		sb.append("(");
		sb.append(messageType);
		sb.append(")");
		sb.append(NtlmMessage.getLineSeparator());

		// read negotiateFlags
		int negotiateFlags = rdr.getInt();
		sb.append("Negotiate Flags:    ");
		sb.append(negotiateFlagNames(negotiateFlags));
		sb.append(NtlmMessage.getLineSeparator());

		// read domainName
		short domainNameLength = rdr.getShort();
		// Skips the second copy of the length; only the first one is used.
		rdr.getShort();
		int domainNameOffset = rdr.getInt();

		// Saves the header position, jumps to the payload to read it, then returns so that the
		// workstation descriptor is read next.
		int currentPos = rdr.getPosition();

		rdr.setPosition(domainNameOffset);
		byte[] domainNameBytes = rdr.readBytes(domainNameLength);
		String domainName = null;
		try {
			domainName = new String(domainNameBytes, unicodeCharset);
		} catch (UnsupportedEncodingException e) {
			throw new ConversionException(1000, e.getMessage());
		}

		rdr.setPosition(currentPos);

		sb.append("Domain Name Offset: ");
		sb.append(Integer.toHexString(domainNameOffset));
		sb.append(" Length: ");
		sb.append(domainNameLength);
		sb.append(NtlmMessage.getLineSeparator());
		sb.append("Domain Name:        ");
		sb.append(domainName);
		sb.append(NtlmMessage.getLineSeparator());

		// read workStation specific items
		short workstationLength = rdr.getShort();
		rdr.getShort();
		int workstationOffset = rdr.getInt();

		currentPos = rdr.getPosition();

		rdr.setPosition(workstationOffset);
		byte[] workstationBytes = rdr.readBytes(workstationLength);
		String workstationName = null;
		try {
			workstationName = new String(workstationBytes, unicodeCharset);
		} catch (UnsupportedEncodingException e) {
			throw new ConversionException(1000, e.getMessage());
		}

		rdr.setPosition(currentPos);
		sb.append("Workstation Offset: ");
		sb.append(Integer.toHexString(workstationOffset));
		sb.append(" Length: ");
		sb.append(workstationLength);
		sb.append(NtlmMessage.getLineSeparator());
		sb.append("Workstation:        ");
		sb.append(workstationName);
		sb.append(NtlmMessage.getLineSeparator());

		// read 8 byte version
		byte majorVersion = rdr.getByte();
		byte minorVersion = rdr.getByte();
		short buildNumber = rdr.getShort();
		// Skips three bytes between the build number and the last byte of the version block, which
		// is reported as the NTLM revision.
		rdr.getBytes(3);
		byte ntlmRevision = rdr.getByte();

		sb.append("Version:            ");
		sb.append(majorVersion);
		sb.append(".");
		sb.append(minorVersion);
		sb.append(".");
		sb.append(buildNumber);
		sb.append(" NTLM Version: ");
		sb.append(ntlmRevision);
		sb.append(NtlmMessage.getLineSeparator());

		return sb.toString();
	}
}
