/*
 * Command-line probe that takes exactly three arguments: a command, a host and a port. For "ping"
 * it connects through PingTextSearchServer with locale "en" and a placeholder token, raises the
 * client timeout, and prints the report returned by ServerInspection.pingServer.
 */
package com.ibm.ecmts.client.internalClient;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.ServerInspection;
import com.ibm.ecmts.client.api.TextSearchServer;

public class MonitorServer 
{

	public static final String PING_SERVER_COMMAND = "ping";

	private static void printUsage()
	{
		System.out.println("Usage: MonitorServer <command> <host> <port>");
		System.out.println("  Commands:");
		System.out.println("    ping: ping the server to get memory/CPU/Queue run time information");
	}

	public static void main(String[] args) 
	{
		if (args.length != 3)
		{
			printUsage();
			System.exit(1);
		}

		String command = args[0];
		String host = args[1];
		String port = args[2];
		try {
			if (command.equals(PING_SERVER_COMMAND))
			{
				// A port that is not a number throws NumberFormatException here, which the catch
				// below does not handle; a GeneralClientException only prints its stack trace
				// before main returns.
				TextSearchServer tss = new PingTextSearchServer(host, new Integer(port), "en", "dummy token");
				tss.setTimeout(3000000);
				ServerInspection si = new ServerInspection(tss);
				String pingOutput = si.pingServer();
				System.out.println(pingOutput); 
			}
			else
			{
				printUsage();
				System.exit(1);
			}
		} catch (GeneralClientException e) {
			e.printStackTrace();
		}
	}
}
