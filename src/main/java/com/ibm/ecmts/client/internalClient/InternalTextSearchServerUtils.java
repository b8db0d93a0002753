package com.ibm.ecmts.client.internalClient;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.SecureTextSearchServer;
import com.ibm.ecmts.client.api.TextSearchServer;

/**
 * Chooses between a plain and a secure server connection for the same host and port.
 */
public class InternalTextSearchServerUtils
{

	private static final String className = InternalTextSearchServerUtils.class.getName();

	/**
	 * Create a TextSearchServer or a SecureTextSearchServer depending on returned error code.
	 * @param host
	 * @param port
	 * @param locale
	 * @param authenticationToken
	 * @return TextSearchServer or SecureTextSearchServer
	 * @throws GeneralClientException
	 */
	public static TextSearchServer getTextSearchServer(final String host, final int port,
			final String locale, final String authenticationToken) throws GeneralClientException
	{
		boolean securedServerPort = false;
		TextSearchServer textSearchServer = null;
		try
		{
			// Tries a plain connection first; only its refusal by a secure port moves on to the
			// secure variant (TextSearchServer reports the protocol error D0111E as G0377E).
			textSearchServer = new TextSearchServer(host, port, locale, authenticationToken);
		} catch (GeneralClientException x)
		{
			// Any other error code is rethrown unchanged. A null main error code would throw
			// NullPointerException here.
			if (x.getMainErrorCode().equals("G0377E.NON_SECURE_REQUEST_THROUGH_SECURE_CHANNEL"))
			{
				securedServerPort = true;
			} else throw x;
		}

		if (securedServerPort)
		{
			// The same host, port, locale and token are retried on the secure class with both
			// boolean options false.
			textSearchServer = new SecureTextSearchServer(host, port, locale, authenticationToken,
					false, false);
		}

		return textSearchServer;
	}
}
