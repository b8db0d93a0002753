/*
 * Wraps one queued indexing request for the indexer, along with the batch it belongs to. A request
 * is either a full document, which is always an update, or a bare URI marked for update or
 * deletion. The indexer reads the request type through toUpdate or toDelete and the key through
 * getURI, whichever constructor was used.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.documentqueue.DocumentImpl;

/**
 *
 * <p>Description: Cascades Document Queue representation used by Indexer</p>
 *
 */

public class InyoDocument
{
    private static final String copyright = "Example Confidential OCO Source Materials " + 
                                            "\u00A9 Copyright Example Corp. 2006, 2012.   " + 
                                            "US Government Users Restricted Rights - " + 
                                            "Use, duplication or disclosure restricted " + 
                                            "by GSA ADP Schedule Contract with Example Corp.";

    private final static String sourceClass = InyoDocument.class.getName();

  	private DocumentImpl doc;
  	private boolean update;
    private String uri;
    /**
     * Stays -1 until setBatchId assigns the batch this request belongs to.
     */
    private int batchId= -1;
  	
    public InyoDocument(DocumentImpl doc)
    {
        InyoTracer.entering(sourceClass, "InyoDocument");

        this.doc = doc;
        update = true;
        uri = null;

        InyoTracer.exiting(sourceClass, "InyoDocument");
    }
    
    /**
     * With toDel true the request is a delete; with false it is an update keyed only by URI, with
     * no document content attached.
     */
    public InyoDocument(String uri, boolean toDel)
    {
        InyoTracer.entering(sourceClass, "InyoDocument");

        this.uri = uri;
        doc = null;
        update = !toDel;

        InyoTracer.exiting(sourceClass, "InyoDocument");
    }
  	
    public DocumentImpl getDocument()
    {
        InyoTracer.entering(sourceClass, "getDocument");
        return doc;
    }
  		
    public boolean toUpdate()
    {
        InyoTracer.entering(sourceClass, "toUpdate");

        return update;
    }
    
    public boolean toDelete()
    {
        InyoTracer.entering(sourceClass, "toDelete");

        return !update;
    }
  
    /**
     * Takes the URI from the wrapped document when there is one, otherwise the URI given to the
     * URI constructor; the document constructor leaves the uri field null, so the document is then
     * the only source.
     */
    public String getURI()
    {
        if ( doc != null )
        {
            return doc.getURI();
        }
        else
        {
            return uri;
        }
  	}
    public int getBatchId(){
    	return batchId;
    }
  	public void setBatchId(int batchId){
      this.batchId = batchId;
    }
	}
