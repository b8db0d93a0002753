package com.ibm.es.nuvo.configuration.tool;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.es.nuvo.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerStatus {

	private static final String copyright = 
		"Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Corp. 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or " +
		"disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
	
	private static String MonitorURL = "/whitney/inyo/monitor";
	/*
	 * This function tries to create HttpURLConnection using given server information. 
	 * If the connection is established normally and the response status code is 200, which means server is running, 
	 * this function return true. For status code 500, 401 and 404 it also returns true because in these cases 
	 * server is running up. Other cases return false.
	 * When the Inyo server is used and the client reports a connect error, this function returns false.
	 * For any other GeneralClientException, this function returns true.
	 *
	 */
	public static boolean isServerRunning(TextSearchServer serverConnection, boolean useInyoServer) throws IOException 
	{
		try 
		{
			if (useInyoServer)
			{
				TextSearchServer sys = new TextSearchServer(
						serverConnection.getHost(),
						serverConnection.getPort(),
						serverConnection.getLocale(),
						serverConnection.getAuthToken());

				return sys.isServerUp();
			}
			else 
			{
				// The token goes out as the Basic password with the user name left empty, encoded
				// as Base64 of ":" followed by the token.
				String auth = ":" + serverConnection.getAuthToken();
				byte[] data = auth.getBytes("UTF-8");
				String base64Auth = Base64.encode(data);

				// Always plain http on the server's own host and port.
				URL url = new URL ("http", serverConnection.getHost(),serverConnection.getPort(), MonitorURL );
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);

				connection.setRequestMethod("POST");
				connection.addRequestProperty("action", "getStatus");
				connection.addRequestProperty("scope", "system");
				connection.addRequestProperty("Authorization", "Basic " + base64Auth);

				// getResponseCode sends the request; a refused or failed connection surfaces here
				// as IOException to the caller rather than a false result, unlike the Inyo branch.
				int code = connection.getResponseCode();

				if(code == 200)
					return true;
				else
				{
					if(code == 500 || code == 401 || code == 404) 
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		catch (GeneralClientException ie)
		{        	
			// Only these two message keys count as the server being down.
			if(ie.getMessage().equals("D0064E.CONNECT_ERROR") || ie.getMessage().equals("D0056E.CONNECT_ERROR"))
				return false;
			else
				return true;    		
		}
	}
}
