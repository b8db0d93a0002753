package com.ibm.fluidquery.googlebigqueryutil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * The purpose of this class is to prepare an Authenticate Message based on the contents of the
 * challenge message.
 */
public class NtlmAuthenticator extends ByteTransformer {
	private static String footprint = "$Revision$";
	String diagnosticProperty = null;
	char[] username;
	char[] password;
	String host;
	private boolean useNtlm2;

	public NtlmAuthenticator(char[] username, char[] password, String host, boolean useNtlm2) throws ConversionException {
		super(null);
		this.username = username;
		this.password = password;
		this.host = host;
		this.useNtlm2 = useNtlm2;

		try {
			// Read under privilege so a restrictive security manager does not stop construction;
			// on failure diagnostics stay off.
			diagnosticProperty = (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() {
					return System.getProperty("diagnose_ntlm");
				}
			});
		} catch (PrivilegedActionException e) {
			// do nothing.
		}
	}

	/**
	 * The main implementation of the authenticator. Without input data this produces an Ntlm Negotiate
	 * Message; given a challenge message it produces an Ntlm Authenticate Message based on the known
	 * user input password credentials.<br>
	 * 
	 * @exception ConversionException
	 *                Thrown if any other exceptions trapped.
	 */
	@Override
	public byte[] transform(byte[] data) throws ConversionException {
		Object oStmntsTbl = null;
		byte[] bytes = null;

		try {
			// Null input starts the handshake with a Negotiate message; any other input is treated
			// as the server's challenge.
			if (data == null) {
				bytes = new NtlmNegotiateMessage(host).getBytes();
			} else {
				NtlmChallengeMessage cm = new NtlmChallengeMessage();
				cm.parse(data);
				NtlmAuthenticateMessage am = new NtlmAuthenticateMessage(username, password, host, cm, useNtlm2);
				am.computeResponses();
				bytes = am.getBytes();
			}

			// diagnose time!
			if (diagnosticProperty != null) {
				// Both the incoming challenge (null on the first leg) and the outgoing message are
				// written to the file named by the property.
				NtlmMessage.writeToFile(data, diagnosticProperty);
				NtlmMessage.writeToFile(bytes, diagnosticProperty);
			}
		} catch (Exception e) {
			// Every failure, including parse errors, is rewrapped with code 1057.
			throw new ConversionException(1057, e.getMessage());
		}

		return bytes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanup() throws ConversionException {

	}
}
