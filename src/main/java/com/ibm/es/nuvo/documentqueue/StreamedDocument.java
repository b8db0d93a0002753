package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.common.Metadata;

import java.io.InputStream;

/**
 * A BaseDocument whose content is read from a stream rather than held in memory.
 */
public interface StreamedDocument extends BaseDocument {
	  /**
	   * Gets the input stream
	   */
	  public InputStream getInputStream();
	  
	  /**
	   * dispose document
	   */	  
	  public void dispose();
	  
	  /**
	   * 
	   * Get metadata 
	   */
	  public Metadata getMetadata();
	  
}
