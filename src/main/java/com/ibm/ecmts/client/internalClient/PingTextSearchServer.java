/*
 * Plain client variant whose initialization hook builds ConnectionParameters from host, port and
 * locale, leaving the token out of them; MonitorServer uses it for ping.
 */
package com.ibm.ecmts.client.internalClient;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.infra.ConnectionParameters;

public class PingTextSearchServer extends TextSearchServer
{

	public PingTextSearchServer(final String host, final int port, final String locale,
			final String authenticationToken) throws GeneralClientException
	{
		super(host, port, locale, authenticationToken);
	}
	
	// Builds the connection from host, port and locale only.
	@Override
	protected void variableInitialization() throws GeneralClientException {
		// Host "Srv1" with port 8191 yields "srv1:8191".
		this.m_connectionStr = this.host.toLowerCase()+":"+this.port;			
		this.m_connectionParameters = new ConnectionParameters(host, port, locale);	    	
	}
}
