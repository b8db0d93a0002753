package com.ibm.es.nuvo.normalizer.map;

/**
 * A type of normalizations.
 *
 */
public enum NormType {
	
    /**
     * Selects the map loaded from the type1 rules file.
     */
    TYPE1, 
    
    /**
     * Selects the map loaded from the type2 rules file.
     */
    TYPE2;
		
}
