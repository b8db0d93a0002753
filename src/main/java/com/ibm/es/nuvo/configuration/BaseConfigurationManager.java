package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.cache.CacheLoader;
import com.ibm.es.nuvo.cache.ObjectCache;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.Vector;

/**
 * Base class for Collection configuration managers
 */
public abstract class BaseConfigurationManager implements
		CacheLoader<Object, Object> {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	// ConfigurationManager Event names
	public static final String ConfigurationObjectCreated = "ConfigurationObjectCreated";
	public static final String ConfigurationObjectRenamed = "ConfigurationObjectRenamed";
	public static final String ConfigurationObjectRemoved = "ConfigurationObjectRemoved";
	public static final String ConfigurationObjectUpdated = "ConfigurationObjectUpdated";

	private static final int DefaultConfigCacheSize = 500;
	protected ObjectCache<Object, Object> configurationCache;
	// list of property listeners
	private PropertyChangeSupport propertyChangeSupport = null;
	
	// vector of WeakReference<Object> containing instances that have been updated
	//  but not yet persisted or served.
	private Vector<WeakReference<Object>> updateableInstances = new Vector<WeakReference<Object>>();
	
	/**
	 * create a collection configuration manager. Default cache size is 500.
	 * 
	 */
	protected BaseConfigurationManager() {
		// The 500-entry default sets the size of the configuration cache that this manager loads
		// on a miss.
		this(DefaultConfigCacheSize);
	}

	private BaseConfigurationManager(int cacheSize) {
		// set up cache with this manager as its loader
		Properties props = new Properties();
		props.put("cache.size", String.valueOf(cacheSize));
		props.put("cache.name", "<Collection Configuration Cache>");
		configurationCache = new ObjectCache<Object, Object>(props);
		// The cache calls back into this manager as its CacheLoader, so subclasses must be ready
		// to load before the cache is first used.
		configurationCache.setCacheLoader(this);

		// create property change support
		this.propertyChangeSupport = new PropertyChangeSupport(this);
	}
	
	protected void firePropertyChangeEvent(String event, String oldObjectId, Object newObjectId) {
		propertyChangeSupport.firePropertyChange(event, oldObjectId, newObjectId);
	}
	
	/**
	 * Add a property change listener. Whenever a Collection Configuration is
	 * actioned some configurations the following properties are used:
	 * PropertyName : the ConfigurationObject<action> Action values are Created,
	 * Renamed, Updated. Removed within Configuration Manager.
	 * 
	 * OldValue : Set to ConfigurationID for renamed, updated and removed. Not
	 * set for created. NewValue : Set to ConfigurationID for created or renamed.
	 * Not Set for Updated or Removed.
	 * 
	 * @param l
	 *            the listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Removes a property change listener.
	 * 
	 * @param l
	 *            the listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}
	
	/**
	 * Mark the optional collection configuration object as being overwritten/updated
	 * 
	 * @param obj - object requiring update
	 */
	protected void markAsUpdateable(Object obj) {
		if(obj != null){
			// Only weak references are held, so marking an object never keeps it alive; once it
			// has been collected it simply stops counting as updateable.
			updateableInstances.add(new WeakReference<Object>(obj));
		}	
	}
	
	/**
	 * Confirm that the object of the requested type is in update list
	 * @param obj
	 * @return true - object is in list of ones to update
	 */
	protected boolean isUpdateable(Object obj) {
		// Matching is by identity, so an equal but distinct instance is not found.
		return searchUpdateListFor(obj, false);
	}
	
	/**
	 * Remove the object from the update list
	 * @param obj
	 */
	protected void removeFromUpdateableList(Object obj) {
		searchUpdateListFor(obj, true);
	}
	
	/**
	 * Search the list of marked objects for the requested. 
	 * Optionally remove found object from list.
	 * @param obj
	 * @param removeIfFound
	 * @return true - object was found in the list
	 */
	private boolean searchUpdateListFor(Object obj, boolean removeIfFound) {
		// Duplicates are possible because markAsUpdateable does not check for them; every matching
		// entry is visited, and all of them are removed when removal is requested.
		boolean found = false;
		
		// walk the list backwards, dropping cleared references and
		//  locating the requested object
		for(int i = updateableInstances.size() - 1; i >= 0; --i) {
			WeakReference<Object> wrObject = updateableInstances.get(i);
				
			Object obj2 = wrObject.get();
			// Entries whose referent has been collected are dropped on every search, whether or
			// not removal was requested.
			if(obj2 == null) {
				updateableInstances.remove(i);
			}
			else if(obj2 == obj){
				found = true;
				
				if(removeIfFound) {
					updateableInstances.remove(i);
				}
			}
		}
		
		return found;
	}
}
