/*
 * Marks a BaseDocument as Java-serializable, adding no members of its own.
 */
package com.ibm.es.nuvo.documentqueue;

import java.io.Serializable;

public interface SerializableDocument extends Serializable, BaseDocument {
	
	  
   
		
}
