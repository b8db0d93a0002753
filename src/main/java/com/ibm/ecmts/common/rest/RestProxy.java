package com.ibm.ecmts.common.rest;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.SecureTextSearchServer;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.internalClient.PingSecureTextSearchServer;
import com.ibm.ecmts.client.internalClient.PingTextSearchServer;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.util.ConfigTool;

public class RestProxy
{
	/**
	 * One shared instance for all getInstance variants: whichever call runs first fixes the port
	 * and the secured flag for every later caller.
	 */
	private static RestProxy restStub;
	private static TextSearchServer server;
	private static TextSearchServer pingServer;
	public static final int DEFAULT_PORT = 8191;
	
	/**
	 * Construction errors are only printed, so the instance may end up with a null server, or with
	 * a null ping server if the config read fails.
	 */
	private RestProxy(int port, boolean secured)
	{
		try
		{
			ConfigTool ct = new ConfigTool(CFG.System().getConfigPath());
			
			try
			{
				if(!secured)
					server = new TextSearchServer("localhost", port, "", ct.getToken());
				else
					server = new SecureTextSearchServer("localhost", port, "", ct.getToken(), false, false);
			}
			catch (Exception e)
			{
				System.out.println(e.getLocalizedMessage());
			}
			// Always a plain ping server here, even when secured is true; getPingServer can later
			// replace it.
			pingServer = new PingTextSearchServer("localhost", port, "en", "ping");
		}
		catch (Exception ex)
		{
			System.out.println(ex.getLocalizedMessage());
		}
	}

	/**
	 * Gets the instance of the Rest Proxy of the specified server, used by all REST calls.
	 * @param port the port the REST server is running on
	 * @return the shared instance of the Rest Proxy
	 */
	public static synchronized RestProxy getInstance(int port)
	{
		if (restStub == null || server == null)
			restStub = new RestProxy(port, false);
		
		return restStub;
	}
	
	/**
	 * Gets the instance of the Rest Proxy of the local server, used by all REST calls.
	 * @return the shared instance of the Rest Proxy
	 */
	public static synchronized RestProxy getInstance()
	{
		// If the port lookup throws, restStub stays null and null is returned; the next call tries
		// again.
		if (restStub == null || server == null)
			try
			{
				restStub = new RestProxy(CFG.System().getPort(), false);
			}
			catch (ValidationException e)
			{}
		
		return restStub;
	}
	
	public static synchronized RestProxy getSecuredInstance(int port)
	{
		if (restStub == null || server == null)
			restStub = new RestProxy(port, true);
		
		return restStub;
	}
	
	public TextSearchServer getServer()
	{
		return server;
	}
	
	/**
	 * Rebuilds the ping server on every call: the plain port is used when positive, otherwise the
	 * secure port. If neither is positive, the previous ping server, possibly null, is returned.
	 */
	public static TextSearchServer getPingServer()
	{		
		try
		{
			int port = CFG.System().getPort();
			if(port > 0)
				pingServer = new PingTextSearchServer("localhost", port, "en", "ping");
			else
			{
				port = CFG.System().getSecurePort();
				if(port > 0)
					pingServer = new PingSecureTextSearchServer("localhost", port, "en", "ping");
			}
		}
		catch (GeneralClientException e)
		{
			e.printStackTrace();
		}
		return pingServer;
	}
}
