/*
 * Secure client variant that overrides both initialization hooks so its ConnectionParameters are
 * built from host, port and locale, leaving the token out of them.
 */
package com.ibm.ecmts.client.internalClient;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.SecureTextSearchServer;
import com.ibm.ecmts.client.infra.ConnectionParameters;

public class PingSecureTextSearchServer extends SecureTextSearchServer
{
	
	public PingSecureTextSearchServer(final String host, final int port, final String locale, final String authenticationToken) throws GeneralClientException
	{
		super(host, port, locale, authenticationToken, false, false);
	}
	

	// Builds the connection from host, port and locale only.
	@Override
	protected void variableInitialization() throws GeneralClientException {
		// Host "Srv1" with port 8191 gives "srv1:8191", whatever the case of the host.
		this.m_connectionStr = this.host.toLowerCase()+":"+this.port;			
		m_connectionParameters = new ConnectionParameters(host, port, locale);	    	
	}


	@Override
	protected void variableInitializationSecure() throws GeneralClientException {
		// The connection string comes from ConnectionParameters here, built with false for both
		// flags, as the constructor passes.
		m_connectionParameters = new ConnectionParameters(host, port, locale, false, false);
		m_connectionStr = m_connectionParameters.getConnectionString();
	}
}
