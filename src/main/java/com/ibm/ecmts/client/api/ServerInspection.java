package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * The ServerInspection object supports the following tasks.
 * <ul>
 * <li>Check the status of the connection</li>
 * <li>Change server logging levels</li>
 * <li>Check the status of collections</li>
 * <li>Request a heap dump on the server, handy for debugging server-side errors</li>
 * </ul>
 * 
 */
@SuppressWarnings("nls")
public class ServerInspection
{
	static private final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final String s_className = ServerInspection.class.getName();
	private final static ECMTSClientLogger s_logger = new ECMTSClientLogger(s_className);

	private TextSearchServer serverObject = null;
	
	public ServerInspection ( TextSearchServer serverObject) throws GeneralClientException
	{
		this.serverObject = serverObject;
	}
	
	
	/**
	 * A simple method to ping the server
	 * @return the status message returned by the server
	 * @throws GeneralClientException 
	 */
	public String pingServer() throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		// Null until acquire succeeds, so the finally block releases only a client that was
		// actually taken from the pool.
		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			final String dummyToken = "";
			// The ping goes with an empty token, not the server's auth token, so it can be used
			// before any login; every other request here sends serverObject.getAuthToken().
			RequestParams parameters = new RequestParams("getPingServer", "monitor", null, dummyToken, serverObject.getLocale(), serverObject.getHost());
			
			Request req = new Request(client, parameters);

			//Switch off the exception logging and send the request
			client.setDoLogException(false);
			req.send();
			// This is not reached if send() throws, because it is not in a finally block.
			client.setDoLogException(true);

			//Get the response
			Response resp = new Response(client);
			// The failure is rethrown to the caller below, so logging it here as well would only
			// duplicate the report.
			resp.setLogException(false); // don't log exception from server here since exception also thrown to caller
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				// A FAILED status becomes the exception the server reported, so callers never get
				// a status message from a failed request.
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(resp.getStatusMessage());
			}
			
			//Exit the method
			s_logger.exiting();
			
			return resp.getStatusMessage();
		}
		finally
		{
			// Every path, including the FAILED rethrow and parse errors, returns the pooled client
			// here; acquire throwing leaves client null and nothing is released.
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * A simple method to which allows for the logging of a message on the server
	 * @param level The level for the message to be logged at
	 * @param message The message to be logged
	 * @throws GeneralClientException 
	 */
	public void logMessageOnServer(final Level level, final String message) throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("logMessage", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());
			
			//Add the message and the level
			ArrayList<String> specificParams = new ArrayList<String>();
			// Parameters are "name:value" strings; the level goes by its java.util.logging name,
			// e.g. Level.WARNING gives "trace:WARNING".
			specificParams.add("trace:" + level.getName());
			// The message is appended as given, so a null message is sent as the text
			// "message:null".
			specificParams.add("message:" + message);
			
			//add the specific parameters to the request parameters
			parameters.setSpecialParms(specificParams);
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Single);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(resp.getStatusMessage());
			}
			
			//Exit the method
			s_logger.exiting();
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Sets the level for logging on the server
	 * @param level The logging level to set
	 * @throws GeneralClientException 
	 */
	public void setLoggingLevel(final Level level) throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("configureTrace", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());
			
			//Add the level
			ArrayList<String> specificParams = new ArrayList<String>();
			// A null level fails here with NullPointerException, after a client has been acquired;
			// the finally block still releases it.
			specificParams.add("trace:" + level.getName());
			
			//add the specific parameters to the request parameters
			parameters.setSpecialParms(specificParams);
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Single);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(resp.getStatusMessage());
			}
			
			//Exit the method
			s_logger.exiting();
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Get the current level of the logger on the server
	 * @return The current logging level
	 * @throws GeneralClientException 
	 */
	public Level getLoggingLevel() throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("logLevel", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			// The server answers with a level name, or a number, that Level.parse accepts, e.g.
			// "FINE" or "500"; anything else ends up in the catch below.
			try
			{
				//Parse the level
				return Level.parse(resp.getStatusMessage());
			}
			catch(IllegalArgumentException e)
			{
				// An unparseable level is reported as an admin-action error, with the parse
				// failure as its cause, and the raw reply goes into the log.
				GeneralClientException exToThrow = new GeneralClientException(new Message("R0002E.ADMIN_ACTION_ERROR"), serverObject.getLocale(), e); //$NON-NLS-1$
				s_logger.severe("Received an invalid level, received \"" + resp.getStatusMessage() + "\"." + System.getProperty("line.separator") + exToThrow.getFormattedText(true));  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				throw exToThrow;
			}

		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Returns a string describing the version of the server
	 * @return String containing version of the server
	 * @throws GeneralClientException 
	 */
	public String getServerVersion() throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("getServerVersion", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Keep the connection open after the first response
			ArrayList<String> specialParams = new ArrayList<String>();
			// "conPersist:true" asks the server not to drop the connection after its first
			// response, so the pooled client can be reused.
			specialParams.add("conPersist:" + String.valueOf(true));
			parameters.setSpecialParms(specialParams);
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException(); 
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest( "Response status=" + resp.getStatusMessage() ); //$NON-NLS-1$
			}
			
			//Exit the method
			s_logger.exiting();

			return resp.getStatusMessage();

		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Returns an array of strings describing the supported client versions
	 * @return String[] containing supported client versions
	 * @throws GeneralClientException 
	 */
	public String[] getServerSupportedClientVersion() throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("supportedClientVersions", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Keep the connection open after the first response
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			parameters.setSpecialParms(specialParams);
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException(); 
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest( "Response status=" + resp.getStatusMessage() ); //$NON-NLS-1$
			}
			
			//Exit the method
			s_logger.exiting();

			// A null reply gives an empty array. Otherwise the reply is split on commas, e.g.
			// "5.2,5.3" gives {"5.2","5.3"}, and an empty reply gives a single empty string.
			String supportedClientVersions = resp.getStatusMessage();
			if (supportedClientVersions == null) 
				return new String[0];
			else
				return supportedClientVersions.split(",");
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}

	/**
	 * Returns a CollectionStatus object containing details about all existing collections that the user has access to
	 * @return CollectionStatus[] objects describing the collection that returned information
	 * @throws GeneralClientException 
	 */
	public CollectionStatus[] getStructuredCollectionsStatus() throws GeneralClientException
	{
		return getStructuredCollectionsStatus(null);
	}

	/**
	 * Parses a string details about a collection
	 * @return CollectionStatus objects with details about the collection as parsed from the response string
	 */
	private CollectionStatus parseStructuredCollectionsStatus(String str)
	{
		CollectionStatus status = new CollectionStatus();	
		// Null or empty input yields a blank CollectionStatus rather than null, so callers get one
		// object for every line.
		if (str == null || str.length() == 0)
		{
			s_logger.warning("Invalid CollectionStatus server response");
			return status;
		}
		// One collection per line, with tab-separated fields in this order: id, size, document
		// count, creation date, committed size, deleted document count, message. E.g.
		// "c1\t2048\t10" sets id c1, size 2048 and 10 documents, and leaves the rest at defaults.
		String[] collectionDetails = str.split("\t");
		status.setId(collectionDetails[0]);
		
		// Short lines are only logged; missing trailing fields default to 0, no date or a null
		// message.
		if (collectionDetails.length < 3) {
			s_logger.warning("Incomplete CollectionStatus server response");
		}

		// A non-numeric field throws NumberFormatException, which is not caught here and so aborts
		// the whole status call.
		status.setSize(collectionDetails.length > 1 ? Long.valueOf(collectionDetails[1]) : 0);			
		status.setNumberOfDocs(collectionDetails.length > 2 ? Integer.valueOf(collectionDetails[2]) : 0);
		if (collectionDetails.length > 3) {
			parseCollectionCreationDate(collectionDetails[3], status);			
		}
		status.setCommittedSize(collectionDetails.length > 4 ? Long.valueOf(collectionDetails[4]) : 0);
		status.setNumberOfDeletedDocs(collectionDetails.length > 5 ? Long.valueOf(collectionDetails[5]) : 0);
		status.setMessage(collectionDetails.length > 6 ? collectionDetails[6] : null);
		return status;
	}

	/**
	 * Returns a CollectionStatus object containing details about all existing collections that the user has access to under a specified directory
	 * @return CollectionStatus[] objects describing the collections that returned information
	 * @throws GeneralClientException 
	 */
	public CollectionStatus[] getStructuredCollectionsStatus(String collectionsPath) throws GeneralClientException
	{
		// An empty path is treated the same as null, so no colConfDir parameter is sent and every
		// collection is queried.
		if ( collectionsPath != null && collectionsPath.equals( "" ) )
		{
			collectionsPath = null;
		}
		CollectionStatus[] results = null;
		String collectionsStatusAsString = getCollectionStatusFromServer(null, collectionsPath, true);
		// A non-empty reply gives one CollectionStatus per newline-separated line, and "" gives an
		// empty array. A null reply leaves results null, so callers must handle a null return.
		if (collectionsStatusAsString != null && !collectionsStatusAsString.equals(""))
		{	
			String[] allCollectionDetails = collectionsStatusAsString.split("\n");
			results = new CollectionStatus[allCollectionDetails.length];
			for (int i = 0; i < results.length; i++)
			{
				results[i] = parseStructuredCollectionsStatus(allCollectionDetails[i]);
			}
		}
		else if ( "".equals(collectionsStatusAsString) )
		{
			results = new CollectionStatus[0];
		}
		return results;
	}

	/**
	 * Returns a CollectionStatus object containing details about a requested collection
	 * @return CollectionStatus object describing the collection that returned information
	 * @throws GeneralClientException 
	 */
	public CollectionStatus getStructuredCollectionStatus(CollectionConfiguration collection) throws GeneralClientException
	{
		// The reply is parsed as a single line; if the server returns several, fields from later
		// lines are not read separately.
		String statusString = getCollectionStatusFromServer( collection.getId(), collection.getConfigurationFullPath(), true );
		return parseStructuredCollectionsStatus(statusString);
	}
	
	/**
	 * Parses a string containing a collection's creation date and stores it in the given status
	 */
	private static void parseCollectionCreationDate(String str, CollectionStatus status) {
		try {
			// ISO 8601 is tried first. On failure the text is read as epoch milliseconds, e.g.
			// "1000" gives one second after the epoch. Zero or a negative number leaves the date
			// unset, and text that is neither is only logged.
			status.setCreationDate(XMLLogRecordFormatter.parseISO8601Date(str));
		}
		catch (ParseException e) {
			// not an ISO 8601 date, fall back to a millisecond timestamp
			try {
				long dateCreation = Long.valueOf(str);
				if(dateCreation > 0L)
				status.setCreationDate(new Date(dateCreation));
			} catch (NumberFormatException ex) {
				s_logger.warning("Error parsing collection creation date: " + str + ": " + ExtendedException.getFormattedText(ex)); 
			}
		}
	}
	
	/**
	 * Gets the status of the requested collection
	 * @return String containing status of the collection that returned information
	 * @throws GeneralClientException 
	 */
	private String getCollectionStatusFromServer( final String collectionId, final String configDir, final boolean structured) throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			// Timing starts after acquire, so pool wait time is not counted in the reported
			// duration.
			long startTime = System.currentTimeMillis();
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("collectionStatus", "monitor", collectionId, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Set special parameters so we get a structured response containing all available collection status info.
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			// Structured mode asks for the tab-separated fields that
			// parseStructuredCollectionsStatus expects.
			if (structured)
				specialParams.add("structured:" + String.valueOf(true));
			if ( configDir != null )
				specialParams.add("colConfDir:" + configDir);
			parameters.setSpecialParms(specialParams);			
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest( "Response status=" + resp.getStatusMessage() ); //$NON-NLS-1$
			}
			
			long totalTime = System.currentTimeMillis() - startTime;
			
			// A request is logged at INFO when it runs over 30 seconds, or always when FINE is
			// enabled.
			if (totalTime > 30000 || s_logger.isLoggable(Level.FINE))
			{
				if ( collectionId != null )
				{	
					s_logger.log(Level.INFO,"RETURN Getting collection status for collection \"" + collectionId + "\" took " + totalTime + " ms");
				}
				else if ( configDir != null )
				{
					s_logger.log(Level.INFO,"RETURN Getting collection status for all collections under \"" + configDir + "\" took " + totalTime + " ms");					
				}
				else
				{
					s_logger.log(Level.INFO,"RETURN Getting collection status for all collections took " + totalTime + " ms");					
				}
			}
			return resp.getStatusMessage();
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Returns if the collection passed in exists and is usable
	 * @param collection The collection to be tested
	 * @throws GeneralClientException 
	 */
	public boolean collectionExists(CollectionConfiguration collection) throws GeneralClientException
	{
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			long startTime = System.currentTimeMillis();

			//Get the request parameters
			RequestParams parameters = new RequestParams("collectionExistsWithStatus", "monitor", collection.getId(), serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Set connection persists to true so it is not closed just after sending first response. 
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			parameters.setSpecialParms(specialParams);			

			Request req = new Request(client, parameters);
			
			if(s_logger.isLoggable(Level.FINER))
			{
				//Log the collection being checked
				s_logger.finer( "Checking whether the collection \"" + collection.getCollectionName() + "\" exists"); //$NON-NLS-1$
			}
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			String statusMessge = resp.getStatusMessage();
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest( "Response status=" + statusMessge ); //$NON-NLS-1$
			}
			
			// Anything other than a case-insensitive "true", including null, counts as the
			// collection not existing.
			Boolean exists = Boolean.parseBoolean(statusMessge);

			long totalTime = System.currentTimeMillis() - startTime;
			
			// The threshold here is 10 seconds. When FINER is on, the message goes to FINER;
			// otherwise it can only have passed the threshold, so it goes to INFO.
			if (totalTime > 10000 || s_logger.isLoggable(Level.FINER))
			{
				if ( exists )
				{
					String returnMessage ="RETURN Collection \"" + collection.getCollectionName() + "\" exists, took " + totalTime + " ms";
					if ( s_logger.isLoggable(Level.FINER) )
					{
						s_logger.finer(returnMessage);
					}
					else // must be over the time threshold
					{	
						s_logger.info(returnMessage);
					}
				}
				else
				{
					String returnMessage ="RETURN Collection \"" + collection.getCollectionName() + "\" does not exist, took " + totalTime + " ms";
					if ( s_logger.isLoggable(Level.FINER) )
					{
						s_logger.finer(returnMessage);
					}
					else // must be over the time threshold
					{	
						s_logger.info(returnMessage);
					}
				}
			}
			return exists;
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}		
	}
	

	
	/**
	 * Requests a heap dump on the server
	 * @return "Done" once the request has succeeded
	 * @throws GeneralClientException 
	 */
	public String getHeapDump() throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("getHeapDump", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Keep the connection open after the first response
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			parameters.setSpecialParms(specialParams);			

			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Single);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(stats.toString());
			}
			
			//Exit the method
			s_logger.exiting();
			
			// A fixed string: success is known only from the status check, and no server text is
			// returned.
			return "Done";
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}

	/**
	 * Gets list of descriptive names of all available constructors
	 * @return String List of descriptive names of all available constructors
	 * @throws GeneralClientException 
	 */
	private String getConstructorsList() throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("getConstructorsList", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Keep the connection open after the first response
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			parameters.setSpecialParms(specialParams);			
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(resp.getStatusMessage());
			}
			
			//Exit the method
			s_logger.exiting();
			
			return resp.getStatusMessage();
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}

	/**
	 * Gets list of descriptive names of all available constructors
	 * @return List of descriptive names of all available constructors
	 * @throws GeneralClientException 
	 */
	public List<String> getConstructorsListElements() throws GeneralClientException
	{
		String constructorsListStr = getConstructorsList();
		
		// The list is space-separated; runs of spaces produce no empty entries, and an empty reply
		// gives an empty list. A null reply would make StringTokenizer throw.
		StringTokenizer st = new StringTokenizer(constructorsListStr, " "); //$NON-NLS-1$
		List<String> result = new ArrayList<String>();
		while (st.hasMoreTokens()) {
		    result.add(st.nextToken());
		}
		
		return result;
	}
	
	/**
	 * Gets custom configuration of specified construcotr
	 * @param constructorName Name of the requested constructor
	 * @return String Custom configuration of specified constructor
	 * @throws GeneralClientException 
	 */
	public String getConstructorCustomConfig(String constructorName) throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("getConstructorConfiguration", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Keep the connection open and name the requested constructor
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			// A null name is sent as the text "ctor.name:null".
			specialParams.add("ctor.name:" + constructorName);
			parameters.setSpecialParms(specialParams);			
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Stream);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(resp.getStatusMessage());
			}
			
			//Exit the method
			s_logger.exiting();
			
			return resp.getStatusMessage();
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}

	/**
	 * Gets map of custom constructor configurations
	 * @param constructorName Name of the requested constructor
	 * @return Map of custom constructor configurations
	 * @throws GeneralClientException 
	 */
	public Map<String,String> getConstructorCustomConfigsMap(String constructorName) throws GeneralClientException
	{
		//Enter the method
		s_logger.entering();

		InyoClient client = null;
		
		try
		{
			//Open a connection
			client = ConnectionPool.getInstance().acquire(serverObject);
			
			//Get the request parameters
			RequestParams parameters = new RequestParams("getConstructorConfigurationsMap", "monitor", null, serverObject.getAuthToken(), serverObject.getLocale(), serverObject.getHost());

			// Keep the connection open and name the requested constructor
			ArrayList<String> specialParams = new ArrayList<String>();
			specialParams.add("conPersist:" + String.valueOf(true));
			specialParams.add("ctor.name:" + constructorName);
			parameters.setSpecialParms(specialParams);			
			
			Request req = new Request(client, parameters);
			
			//Send the request
			req.send();
			
			//Get the response
			Response resp = new Response(client);
			// The reply is a Single response, and the map is taken from
			// getCustomConstructorConfigurations rather than from the status message.
			resp.setResponseType(Response.Response_Type.Single);

			//Read the status code
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			
			//Check whether the request succeeded
			if(stats == StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				//Log the response status
				s_logger.finest(resp.getStatusMessage());
			}
			
			//Exit the method
			s_logger.exiting();
			
			return resp.getCustomConstructorConfigurations();
		}
		finally
		{
			if(client != null)
			{
				//Close the connection
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Holds no resources of its own, because every method acquires and releases its pooled client
	 * itself.
	 */
	public void close()throws GeneralClientException{}

}
