package com.ibm.ecmts.constructor.service;

import java.util.Hashtable;

/**
 * The meta data sent to the filter service.
 * this class is used as a dictionary for different properties
 * 
 */
public class FilterServiceMetaData{
		/**
		 * Hashtable rejects null keys and values, so setProperty with a null value throws.
		 */
		private Hashtable<IFilterService.FilterProperty, String> properties = null;
		
		public FilterServiceMetaData(){
			properties = new Hashtable<IFilterService.FilterProperty, String>();
		}
		public void setProperty(IFilterService.FilterProperty name, String value){
			properties.put(name, value);
		}
		/**
		 * Returns null for any property never set.
		 */
		public String getProperty(IFilterService.FilterProperty name){
			return properties.get(name);
		}
}
