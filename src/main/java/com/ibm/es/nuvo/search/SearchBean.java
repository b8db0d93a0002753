/*
 * Runs queries against one collection through a lazily created singleton that holds a query
 * factory and the shared search service. Each search borrows a reference-counted searchable from
 * the service, runs the query and hands the searchable back in a finally block. On a fatal I/O
 * failure the searchable is returned as erroneous instead, and the local reference is cleared so
 * the finally block does not also return it as healthy. One search method gathers selectivity
 * estimates into a caller's collector; the other writes results to the query's writer, by sending
 * all documents, by sorting, or by streaming.
 */
package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.search.SelectivityCollector;
import com.ibm.es.nuvo.inyo.search.StreamingHitCollector;
import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.inyo.util.SelectivityInfo;
import com.ibm.es.nuvo.search.query.ClausesCountExceededTermsException;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Bean of Search API
 */
public class SearchBean {

	private static final String copyright = 
		"Northwind Systems Confidential OCO Source Materials \u00a9 Copyright Northwind Systems 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";

	/**
	 * Class name that names the logger below.
	 */
	private static String s_className = SearchBean.class.getName();

	private final static Logger s_logger = Logger.getLogger(s_className);

	private SearchServiceImpl searchService = null;
	private SearchFactoryImpl searchFactory = null;
	private static SearchBean searchBean = null;

	/**
	 * Call as the factory method to obtain an instance of this bean
	 */
	public static synchronized SearchBean getInstance() throws SearchBeanInstantiationException {
		// Creation happens under the class lock; if the constructor throws, the field stays null,
		// so a later call tries again.
		if(searchBean == null) 
			searchBean = new SearchBean(); 
		return searchBean;
	}

	/**
	 * Return Query object with the passed query string as the text
	 * @param queryString Query string
	 */
	public QueryImpl getSkeletonQuery(String queryString) {
		// Only the text is set on the returned query.
		return searchFactory.createQuery(queryString);
	}

	/**
	 * This constructor instantiates the SearchBean
	 */
	private SearchBean() throws SearchBeanInstantiationException 
	{
		// Any failure while building the factory or getting the service is wrapped in one
		// exception type with the S0002E init-failure message.
		try 
		{
			searchFactory = new SearchFactoryImpl();
			searchService = SearchServiceImpl.getInstance();
		} 
		catch(Exception e) 
		{
			Message msg = new Message("S0002E.SEARCH_APP_INIT_FAILURE");
			throw new SearchBeanInstantiationException(msg, e);
		}
	}

	public SelectivityInfo search(String collectionId, QueryImpl query, SelectivityCollector collector, boolean avoidIndexRefreshInterval) throws ExtendedException 
	{
		SearchableImpl searchable = null;
		SearchServiceImpl.ReferenceCountedSearchableWrapper searchableWrapper = null;
		try 
		{
			// The borrowed wrapper must go back through putSearchable or putErroneousSearchable.
			searchableWrapper = searchService.getSearchable(collectionId, avoidIndexRefreshInterval);
			searchable = searchableWrapper.getSearchable();

			// With a null searchable the query is not run and nothing is handed back, but the
			// result is still built from the collector's current values.
			if(searchable != null) 
				searchable.search(query, collector);
		}
		catch(OutOfMemoryError e) 
		{
			OOMEShutDown.shutDown(e);
		}
		catch(ExtendedException e) 
		{
			// Clearing the reference keeps the finally block from also returning a broken
			// searchable as healthy; the exception is rethrown either way.
			if(isFatalException(e) && searchable != null) 
			{
				searchService.putErroneousSearchable(searchableWrapper, searchable.collectionId);
				searchable = null;
			}
			throw e;
		}
		finally	
		{
			// Runs on success and on non-fatal errors, releasing the reference that was borrowed
			// above.
			if(searchable != null) 
				searchService.putSearchable(searchableWrapper);
		}

		// Built after the searchable is released, from whatever the collector gathered.
		return new SelectivityInfo(collector.getEstimate(), collector.getNumOfDocs());
	}

	/**
	 * Searches the specified collection and writes the results to the query's writer.
	 * 
	 * @param collectionId Collection id
	 * @param query Query
	 */
	public void search(String collectionId, QueryImpl query, boolean avoidIndexRefreshInterval) throws ExtendedException 
	{
		SearchableImpl searchable = null;
		SearchServiceImpl.ReferenceCountedSearchableWrapper searchableWrapper = null;
		try 
		{
			searchableWrapper = searchService.getSearchable(collectionId, avoidIndexRefreshInterval);
			searchable = searchableWrapper.getSearchable();
			if(searchable != null) 
			{
				long version = searchableWrapper.getVersion();
				// Results are tagged with the index version of the searchable that actually served
				// them.
				query.getWriter().setVersion(version);

				// All-documents takes precedence over sorting; only a plain unsorted query gets a
				// streaming collector built here.
				if(query.isAllDocuments()) {
					searchable.sendAllDocsResults(query);
				} else if(query.isSortNeeded()) {
					searchable.searchSorted(query);
				} else {
					InyoResultsWriter resultsWriter  = query.getWriter();

					StreamingHitCollector collector = new StreamingHitCollector(collectionId, resultsWriter);

					collector.setProfileState(resultsWriter.isProfile());
					collector.setDebugState(resultsWriter.getDebugState());
					collector.setScoreWanted(query.isScoreWanted());
					collector.setSummaryWanted(query.isSummaryWanted());
					collector.setHighlightWanted(query.isHighlightWanted());
					// The paging window comes from the query, for example a start point of 20 with
					// a limit of 10.
					collector.setResultStartPoint(query.getFirstRequestedResult());
					collector.setResultLimit(query.getNumRequestedResults());
					collector.setStreaming(query.isStreaming());

					collector.setSRTag(query.getSRTag());

					searchable.search(query, collector);
				}
			}
		}
		catch(OutOfMemoryError e) 
		{
			OOMEShutDown.shutDown(e);
		} 
		catch(ExtendedException e) 
		{
			if(isFatalException(e) && searchable != null) 
			{
				searchService.putErroneousSearchable(searchableWrapper, searchable.collectionId);
				searchable = null;
			}
			throw e;
		}
		finally	
		{
			if(searchable != null) 
				searchService.putSearchable(searchableWrapper);
		}
	}

	/**
	 * Only the direct cause is checked: a plain IOException cause gives true, a
	 * ClausesCountExceededTermsException cause (an IOException subtype) gives false, and no cause
	 * or any other type gives false.
	 */
	private boolean isFatalException(ExtendedException e) {
		Throwable t;

		t = e.getCause();

		if (t == null)
			return false;

		// An I/O cause is fatal, except when too many clauses were generated
		if (t instanceof IOException) {
			if (t instanceof ClausesCountExceededTermsException) {
				return false;
			}
			else {
				return true;
			}
		}

		return false;

	}

}
