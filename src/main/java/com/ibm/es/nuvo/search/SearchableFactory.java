/*
 * Lazily created singleton that builds SearchableImpl instances for a collection, either directly
 * through createSearchable or inside a WarmupTask. Each task attaches the listeners registered so
 * far. When asked for its event, the task reports an AsyncSearchableCreationEvent whose searchable
 * is null if creation failed or has not run.
 */
package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.util.threadpool.Task;
import com.ibm.es.nuvo.util.threadpool.TaskEventListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for searchable (response to create searchable requests)
 */

public class SearchableFactory
{
	private static final String copyright = "Examplesoft Confidential OCO Source Materials " +
	        "\u00A9 Copyright Examplesoft Inc. 2006, 2012."+
	        "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by "+
	        "GSA ADP Schedule Contract with Examplesoft Inc.";

	private static String s_className = SearchableFactory.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private ArrayList<TaskEventListener> listeners;
	private static SearchableFactory factory;
	public static SearchableFactory getInstance()
	{
		if (factory == null)
		{
			factory = new SearchableFactory();
		}
		return factory;
	}
	public void addListener(TaskEventListener l)
	{
		listeners.add(l);
	}
	
	/**
	 * Carries the collection id and the searchable a warmup produced, or null when creation
	 * failed.
	 */
	public class AsyncSearchableCreationEvent {
		
		private String collectionId;
		private SearchableImpl searchable;
		
		public AsyncSearchableCreationEvent(String collectionId, SearchableImpl s)
		{
			this.collectionId = collectionId;
			this.searchable = s;
		}
		
		public String getCollectionId()
		{
			return this.collectionId;
		}
		
		public SearchableImpl getSearchable()
		{
			return this.searchable;
		}
	}
	
	private class WarmupTask extends Task {
		
		private String collectionId;
		private SearchableImpl searchable;
		
		public WarmupTask(String collectionId){
			this.collectionId = collectionId;
			this.searchable = null;
            // Listeners are copied into the task when it is built, so a listener added later is
            // not attached to tasks created earlier.
            for (int i=0; i<listeners.size();i++)
            {
                addEventListener(listeners.get(i));
            }
		}

	 	/* (non-Javadoc)
	 	 * @see com.ibm.es.nuvo.util.threadpool.Task#executeTask()
	 	 */
	 	public void executeTask()
	 	{
	 		try {
	 			// On failure the searchable stays null and the error is only logged; getEvent then
	 			// reports the null, which SearchServiceImpl.update ignores.
	 			searchable = createSearchable(collectionId);
	 		} catch (Exception e) {
	 			ExtendedException ee = new ExtendedException(e);
	 			s_logger.log(Level.SEVERE, ee.getFormattedText(true));
	 		}
	 	}
	 	
	 	/* (non-Javadoc)
	 	 * @see com.ibm.es.nuvo.util.threadpool.Task#getEvent()
	 	 */
	 	public Object getEvent()
	 	{
	 		
	 		return new AsyncSearchableCreationEvent(this.collectionId, this.searchable);
	 	}
	}

	/**
	 * Builds the searchable and stamps its refreshed time with the current clock right after
	 * construction.
	 */
	public  SearchableImpl createSearchable(String collectionId) 
	throws SearchableInstantiationException
	{
		SearchableImpl searchable = null;

		searchable = new SearchableImpl(collectionId); 
		searchable.setRefreshedTime(System.currentTimeMillis());

		return searchable;
	}

	private SearchableFactory()
	{
		listeners = new ArrayList<TaskEventListener>();
	}


	
}
