/*
 * Carries out the client's administrative calls on a TextSearchServer: proxied property objects
 * for system-wide or per-collection settings, and import, export and removal of synonyms and
 * stopwords. Each request method follows the same path: it builds RequestParams from a command
 * name, the "admin" target, a collection id or null for system-wide scope, and the server's auth
 * token, locale and host. It then adds "key:value" special parameters, borrows a pooled
 * InyoClient, sends a Request and reads one Response. A FAILED status turns into the exception the
 * Response supplies, and the finally block returns the client to the pool after any successful
 * acquire.
 */
package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ConfigurationStub;
import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.ecmts.client.infra.SystemPropertiesStub;
import com.ibm.ecmts.common.config.api.CollectionProperties;
import com.ibm.ecmts.common.config.api.SystemProperties;
import com.ibm.es.nuvo.inyo.util.StatusStructure;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * Entry point to retrieve the system or collection based configuration. 
 * When using the collection based configuration, the paramaters will only be applied to the targeted collection.
 * </pre>
 */
public class Configuration 
{
	private static final String copyright = 
		"IBM Confidential " +                             //$NON-NLS-1$
		"OCO Source Materials " +                         //$NON-NLS-1$
		"\u00A9 Copyright IBM Corp. 2006, 2012." + //$NON-NLS-1$
		"   " +                                           //$NON-NLS-1$
		"US Government Users Restricted Rights - " +      //$NON-NLS-1$
		"Use, duplication or disclosure restricted " +    //$NON-NLS-1$
		"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private static final String className = Configuration.class.getName();
	/**
	 * Logger shared by all instances; each request method logs entering at the start and logs
	 * exiting only after the server status was not FAILED.
	 */
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger( className );

	/**
	 * Constructor
	 */
	public Configuration(TextSearchServer server) {
		this.server = server;
	}
	
	/**
	 * Retrieves the default configuration of all collections.
	 */
	public SystemProperties system() {
		// Wraps a new SystemPropertiesStub, together with the server, in an object made by
		// ConfigurationStub and cast to SystemProperties.
		return (SystemProperties)ConfigurationStub.newInstance(new SystemPropertiesStub(), server);
	}

	/**
	 * Retrieves the configuration for a specific collection.
	 */
	public CollectionProperties collection(CollectionConfiguration config) {
		// The stub is rooted at a File built from the collection id, which after
		// setConfigurationPath is the configuration full path, e.g. "/cfg/c1".
		SystemPropertiesStub cfgColl = new SystemPropertiesStub(new File(config.getId()));

		// Set default lang just to be able to retrieve & update the configuration
		cfgColl.setLang("en");
		
		// Same proxy mechanism as system(), but cast to CollectionProperties so the settings apply
		// to that collection only.
		return (CollectionProperties)ConfigurationStub.newInstance(cfgColl, server);
	}

	/**
	 * Import a list of synonyms for a specific language using <code>SynonymGroup</code>
	 * @param language In what language the synonyms are defined
	 * @param synonyms The list of synonyms groups.
	 * @param replace When synonyms already exists in the collection
	 * @throws GeneralClientException if something goes wrong
	 */
	public void importSynonyms(String language, List<SynonymGroup> synonyms, boolean replace) throws GeneralClientException {
		
		s_logger.entering();
		
		// Null arguments are rejected before any request parameters are built or a pooled client
		// is taken.
		if(language==null)
			throw new NullPointerException("language");
		if(synonyms==null)
			throw new NullPointerException("synonyms");

		// A null collection id makes this a language-scoped import rather than an import into a
		// collection.
		RequestParams parameters = new RequestParams("importSynonymData", "admin", null, 
				server.getAuthToken(), server.getLocale(), server.getHost());
		
		Iterator<SynonymGroup> iterator = synonyms.iterator();
		// Serialises the groups as XML with each value wrapped in CDATA, e.g. one group of "car"
		// and "auto" gives
		// <synonymgroup><synonym><![CDATA[car]]></synonym><synonym><![CDATA[auto]]></synonym></synonymgroup>;
		// an empty list still sends the declaration and an empty synonymgroups element.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<synonymgroups version=\"1.0\">");
		while(iterator.hasNext()) {
			sb.append("<synonymgroup>");
			Iterator<String> valuesIterator = iterator.next().iterator();
			while(valuesIterator.hasNext()) {
				sb.append("<synonym>");
				sb.append("<![CDATA[" + valuesIterator.next() + "]]>");
				sb.append("</synonym>");
			}
			sb.append("</synonymgroup>");
		}
		sb.append("</synonymgroups>");

		// The server receives the XML, the replace flag as "true" or "false", and the language,
		// each as one of these prefixed entries.
		ArrayList<String> specialParms = new ArrayList<String>();
		specialParms.add("data:"+sb.toString());
		specialParms.add("replace:"+Boolean.toString(replace));
		specialParms.add("language:"+language);
		parameters.setSpecialParms(specialParms);

		InyoClient client = null;
		try
		{
			// Acquired inside the try so the finally block can release it; if acquire throws,
			// client stays null and nothing is released.
			client = ConnectionPool.getInstance().acquire( server );
			Request req = new Request( client, parameters );


			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Single );
			// Only a FAILED code ends in an exception; any other status code counts as success
			// here.
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				// The exception object comes from the Response and is thrown as it is.
				throw resp.getException();
			}

			s_logger.exiting();
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
	}
	
	/**
	 * Import a list of synonyms for a specific collection using <code>SynonymGroup</code>
	 * @param config The collection the synonyms are imported into
	 * @param synonyms The list of synonyms groups.
	 * @param replace When synonyms already exists in the collection
	 * @throws GeneralClientException if something goes wrong
	 */
	public void importSynonyms(CollectionConfiguration config, List<SynonymGroup> synonyms, boolean replace) throws GeneralClientException {
		
		s_logger.entering();
		
		if(config==null)
			throw new NullPointerException("CollectionConfiguration");
		if(synonyms==null)
			throw new NullPointerException("synonyms");

		// Collection-scoped variant: the collection id takes the place of null, and the XML body
		// is built the same way.
		RequestParams parameters = new RequestParams("importSynonymData", "admin", config.getId(), 
				server.getAuthToken(), server.getLocale(), server.getHost());
		
		Iterator<SynonymGroup> iterator = synonyms.iterator();
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<synonymgroups version=\"1.0\">");
		while(iterator.hasNext()) {
			sb.append("<synonymgroup>");
			Iterator<String> valuesIterator = iterator.next().iterator();
			while(valuesIterator.hasNext()) {
				sb.append("<synonym>");
				sb.append("<![CDATA[" + valuesIterator.next() + "]]>");
				sb.append("</synonym>");
			}
			sb.append("</synonymgroup>");
		}
		sb.append("</synonymgroups>");
		
		ArrayList<String> specialParms = new ArrayList<String>();
		specialParms.add("data:"+sb.toString());
		specialParms.add("replace:"+Boolean.toString(replace));
		// No language entry is sent here, unlike in the language variant.
		parameters.setSpecialParms(specialParms);

		InyoClient client = null;
		try
		{
			client = ConnectionPool.getInstance().acquire( server );
			Request req = new Request( client, parameters );


			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Single );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
	}

	/**
	 * Removes all existing synonyms for a specific language
	 * @param language In what language the synonyms are defined
	 * @throws GeneralClientException
	 */
	public void removeSynonyms(String language) throws GeneralClientException
	{
		s_logger.entering();

		if(language==null)
			throw new NullPointerException("language");

		// System-wide removal, selected only by the language special parameter.
		RequestParams parameters = new RequestParams("removeSynonym", "admin", null, 
				server.getAuthToken(), server.getLocale(), server.getHost());

		ArrayList<String> specialParms = new ArrayList<String>();
		specialParms.add("language:"+language);
		parameters.setSpecialParms(specialParms);
		
		InyoClient client = null;
		try
		{
			client = ConnectionPool.getInstance().acquire( server );
			Request req = new Request( client, parameters );


			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Single );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
	}
	
	/**
	 * Removes all existing synonyms for the collection
	 * @throws GeneralClientException
	 */
	public void removeSynonyms(CollectionConfiguration config) throws GeneralClientException
	{
		s_logger.entering();

		if(config==null)
			throw new NullPointerException("CollectionConfiguration");

		// Sends no special parameters at all; the collection id alone selects what is removed.
		RequestParams parameters = new RequestParams("removeSynonym", "admin", config.getId(), 
				server.getAuthToken(), server.getLocale(), server.getHost());

		InyoClient client = null;
		try
		{
			client = ConnectionPool.getInstance().acquire( server );
			Request req = new Request( client, parameters );


			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Single );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
	}
	
	/**
	 * Import a list of stopwords for a specific language
	 * @param language In what language the stopwords are defined
	 * @param stopWords The list of stopwords
	 * @throws GeneralClientException if something goes wrong
	 */
	public void importStopwords(String language, List<String> stopWords) throws GeneralClientException {
		
		s_logger.entering();
		
		if(language==null)
			throw new NullPointerException("language");
		if(stopWords==null)
			throw new NullPointerException("stopWords");

		InyoClient client = null;

		RequestParams parameters = new RequestParams("importStopwordsData", "admin", null, 
				server.getAuthToken(), server.getLocale(), server.getHost());

		try
		{
			// Unlike the synonym imports, the client is taken before the XML body is built, so it
			// is held while the list is serialised; the finally block still returns it.
			client = ConnectionPool.getInstance().acquire( server );

			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<stopWords>");
			Iterator<String> valuesIterator = stopWords.iterator();
			while(valuesIterator.hasNext()) {
				String word = valuesIterator.next(); 
				// Empty strings are dropped so they create no stopWord element; a null element
				// throws NullPointerException here, and the client is then released by the finally
				// block.
				if(!word.equals("")){					
					sb.append("<stopWord>");
					sb.append("<![CDATA[" + word + "]]>");
					sb.append("</stopWord>");
				}
			}
			sb.append("</stopWords>");

			ArrayList<String> specialParms = new ArrayList<String>();
			// The stopword body travels under the key "stopWordData", not "data" as it does for
			// synonyms.
			specialParms.add("stopWordData:"+sb.toString());
			specialParms.add("language:"+language);
			parameters.setSpecialParms(specialParms);

			Request req = new Request( client, parameters );

			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Single );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
		
	}
	
	/**
	 * Retrieve the stopwords defined for a specific language 
	 * @param language In what language the stopwords are defined
	 * @return A list with all stopwords
	 * @throws GeneralClientException
	 */
	public List<String> getStopwords(String language) throws GeneralClientException{
		s_logger.entering();
		InyoClient client = null;

		RequestParams parameters = new RequestParams("exportStopwordsData", "admin", null, 
				server.getAuthToken(), server.getLocale(), server.getHost());

		try
		{
			client = ConnectionPool.getInstance().acquire( server );
			ArrayList<String> specialParms = new ArrayList<String>();
			specialParms.add("language:"+language);
			parameters.setSpecialParms(specialParms);
			Request req = new Request( client, parameters );

			req.send();
			Response resp = new Response( client );
			// Export uses the Stream response type, and the result is read from the response's
			// status message.
			resp.setResponseType( Response.Response_Type.Stream );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
			List<String> stopwords = null; 
			// A null or empty message yields an empty, modifiable ArrayList; otherwise the words
			// are split on single spaces into the fixed-size list from Arrays.asList, e.g. "a an
			// the" gives [a, an, the], and two spaces in a row leave an empty entry.
			if(resp.getStatusMessage()==null || resp.getStatusMessage().equals("")){
				stopwords = new ArrayList<String>(); 
			}
			else
				stopwords = Arrays.asList(resp.getStatusMessage().split(" "));
			
			return stopwords;
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
		
	}
	
	/**
	 * Retrieve the synonyms defined for a specific language
	 * @param language In what language the synonyms are defined
	 * @return A list with all synonyms defined in the system
	 * @throws GeneralClientException
	 */
	public List<SynonymGroup> getSynonyms(String language) throws GeneralClientException{
		s_logger.entering();
		InyoClient client = null;

		RequestParams parameters = new RequestParams("exportSynonymData", "admin", null, 
				server.getAuthToken(), server.getLocale(), server.getHost());

		try
		{
			client = ConnectionPool.getInstance().acquire( server );
			ArrayList<String> specialParms = new ArrayList<String>();
			specialParms.add("language:"+language);
			parameters.setSpecialParms(specialParms);
			Request req = new Request( client, parameters );

			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Stream );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
			// The message holds groups separated by ";" and values inside a group separated by
			// "^", e.g. "car^auto;;big^large" gives two groups, [car, auto] and [big, large],
			// because empty segments are skipped.
			List<String> synonymGroups = Arrays.asList(resp.getStatusMessage().split(";"));
			
			List<SynonymGroup> synonyms = new ArrayList<SynonymGroup>();
			
			for(String value : synonymGroups){
				if(value.equals(""))
					continue;
				SynonymGroup synonymGroup = new SynonymGroup();
				// The caret is escaped because String.split takes a regular expression, in which a
				// bare ^ is an anchor.
				String[] synonymValues = value.split("\\^");
				for(int i=0;i<synonymValues.length;i++){
					synonymGroup.add(synonymValues[i]);
				}
				synonyms.add(synonymGroup);
			}
			
			return synonyms;
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
		
	}
	
	/**
	 * Collection-scoped export: no special parameters are sent, the collection id chooses the
	 * scope, and the reply is parsed exactly as in the language variant.
	 */
	public List<SynonymGroup> getSynonyms(CollectionConfiguration config) throws GeneralClientException{
		s_logger.entering();
		InyoClient client = null;

		RequestParams parameters = new RequestParams("exportSynonymData", "admin", config.getId(), 
				server.getAuthToken(), server.getLocale(), server.getHost());

		try
		{
			client = ConnectionPool.getInstance().acquire( server );
			Request req = new Request( client, parameters );

			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Stream );
			StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if ( stats == StatusStructure.StatusCode.FAILED ) {
				throw resp.getException();
			}

			s_logger.exiting();
			List<String> synonymGroups = Arrays.asList(resp.getStatusMessage().split(";"));
			
			List<SynonymGroup> synonyms = new ArrayList<SynonymGroup>();
			
			for(String value : synonymGroups){
				if(value.equals(""))
					continue;
				SynonymGroup synonymGroup = new SynonymGroup();
				String[] synonymValues = value.split("\\^");
				for(int i=0;i<synonymValues.length;i++){
					synonymGroup.add(synonymValues[i]);
				}
				synonyms.add(synonymGroup);
			}
			
			return synonyms;
		}
		finally
		{
			if ( null != client )
				ConnectionPool.getInstance().release( client );
		}
		
	}
	
	/**
	 * Target server that supplies the auth token, locale and host for every request and is passed
	 * to the pool when a client is acquired.
	 */
	private TextSearchServer server = null;
}
