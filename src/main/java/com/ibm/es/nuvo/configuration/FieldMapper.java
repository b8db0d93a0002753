package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.Metadata;

/**
 * Interface that defines the API for field mapper implementation. 
 */
public interface FieldMapper {
    /**
     * Returns a new map of fieldName-value pairs from the given fieldName-value
     * map. Essentially, this interface defines field mapping behaviors.
     * @param values A map of fieldName-value pairs. 
     * @return A new map of fieldName-value pairs by mapping the input.  
     */
    Metadata map(final Metadata values);
}
