package com.ibm.es.nuvo.synonym.index;

import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.synonym.factory.InternalSynonymGroup;
import com.ibm.es.nuvo.synonym.factory.InternalSynonymGroups;
import com.ibm.es.nuvo.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * SynonymIndexReader.java
 *
 * Maintains access to synonym groups persisted in an index
 *
 */
public class SynonymIndexReader {


    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials " + 
                                            "\u00A9 Copyright Northwind Ltd. 2006, 2012. " + 
                                            "  US Government Users Restricted Rights - Use, duplication or disclosure " + 
                                            "restricted by GSA ADP Schedule Contract with Northwind Ltd."; 


    //  reader for Lucene index
    private File indexPath = null;
    /**
     * Opened once in init and shared by all lookups; it is also the lock object for lazy group
     * loading, so it must never be replaced after construction.
     */
    private IndexReader indexReader = null;

    //  groups persisted in the index (loaded only if getSynonymGroups called)
    private InternalSynonymGroups groups = null;


    private SynonymIndexReader ( File synonymIndexPath ) throws SynonymIndexReadException{
        init(synonymIndexPath);
    }


    /**
     * A null collection id is looked up as the empty string. A missing collection config is raised
     * as ConfigurationManagerException, not as a read failure.
     */
    private SynonymIndexReader ( String cid ) throws ConfigurationManagerException, SynonymIndexReadException {
        if (null == cid) {
            cid = ""; // $NON-NLS-1$
        }

        CollectionOnly collConfig = null;
        collConfig = ConfigurationManager.getConfigurationManager().getCollectionOnly(cid); 

        if (collConfig != null) {
            String synIndexPath = collConfig.getSynonymDataPath();
            init(new File(synIndexPath));
        } else {
            throw new ConfigurationManagerException(new Message("P5001E.NO_COLLECTION_CONFIG", cid)); //$NON-NLS-1$
        }
    }


    /**
     * Any IOException while opening the directory or reader is rethrown as
     * SynonymIndexReadException, so open(...) never returns a half-built reader.
     */
    private void init( File synonymIndexPath ) throws SynonymIndexReadException {
        indexPath = synonymIndexPath;

        try {
            FSDirectory dir = SearcherFactory.createDirectory(indexPath);
            indexReader = IndexReader.open(dir);
        } catch (IOException e) {
            throw new SynonymIndexReadException(e);
        }
    }


    /**
     * Returns true if the index is up-to-date, ie, no other writer has modified it.
     * @return boolean
     * @throws SynonymIndexReadException
     */
    public boolean isCurrent( )
    throws SynonymIndexReadException {

        try {
            return indexReader.isCurrent();
        } catch (IOException e) {
            throw new SynonymIndexReadException(e);
        }
    }


    /**
     * Retrieve the InternalSynonymGroup which is identified by the given key.
     * If there is no InternalSynonymGroup with the given id in the index,
     * then null is returned.
     *
     * @param synonymGroupKey
     * @return InternalSynonymGroup
     * @throws SynonymIndexReadException
     */
    public InternalSynonymGroup get(byte[] synonymGroupKey)
    throws SynonymIndexReadException {
        return getSynonymGroupFromIndex(synonymGroupKey);
    }
    
    /**
     * Retrieve the InternalSynonymGroup which is identified by its base64 encoded key.
     * If there is no InternalSynonymGroup with the given key in the index,
     * null is returned.
     *
     * @param base64EncodedKey
     * @return InternalSynonymGroup
     * @throws SynonymIndexReadException
     */
    public InternalSynonymGroup get(String base64EncodedKey)
    throws SynonymIndexReadException {
        return getSynonymGroupFromIndex(base64EncodedKey);
    }


    /**
     * Obtains a representation of the synonym groups persisted in the index.
     *
     * @return InternalSynonymGroups
     */
    public InternalSynonymGroups getSynonymGroups()
    throws SynonymIndexReadException {

        // The group cache is filled once and never cleared, so later index changes are not seen
        // here; check isCurrent and reopen to pick them up.
        InternalSynonymGroup[] array = null;

        //  lock to guard the lazy loading of the groups
        synchronized (indexReader) {
            //  if have no synonym groups in memory,
            //  create from the index
            if (null == groups) {
                groups = createFromIndex();
            }

            //  create an array containing the synonym groups
            array = groups.toArray();
        }

        // Callers get a fresh container built from an array snapshot taken under the lock, so
        // their changes do not reach the cached groups.
        return new InternalSynonymGroups(array);
    }

    /**
     *  Closes index access
     * @throws SynonymIndexReadException
     */
    public void close()
    throws SynonymIndexReadException {

        try {
            indexReader.close();
        } catch (IOException e) {
            throw new SynonymIndexReadException(e);
        }

    }


    /**
     * Writes an XML representation of the synonym groups to an OutputStream.
     *
     * @param outputStream
     * @throws IOException
     * @throws SynonymIndexReadException
     */
    public void exportToXML(OutputStream outputStream)
    throws IOException, SynonymIndexReadException
    {
        InternalSynonymGroups groupsToSerialize = getSynonymGroups();
        groupsToSerialize.serialize(outputStream);
    }


    /**
     * Writes an XML representation of the synonym groups to an OutputStream with the given encoding.
     *
     * @param outputStream
     * @param encoding
     * @throws IOException
     * @throws SynonymIndexReadException
     */
    public void exportToXML(OutputStream outputStream, String encoding)
    throws IOException, SynonymIndexReadException
    {
        InternalSynonymGroups groupsToSerialize = getSynonymGroups();
        groupsToSerialize.serialize(outputStream, encoding);
    }

    /**
     * Create an in-memory object from the documents in the index.
     *
     * @return InternalSynonymGroups
     * @throws SynonymIndexReadException
     */
    private InternalSynonymGroups createFromIndex()
    throws SynonymIndexReadException{

        InternalSynonymGroups retGroups = new InternalSynonymGroups();

        try {
            //  extract synonym groups from documents in the index
            int maxDocs = indexReader.maxDoc();
            // Document numbers run 0 to maxDoc-1 and include deleted slots, so every slot must be
            // checked with isDeleted before it is loaded.
            for (int i = 0; i < maxDocs; i++) {
                //  ignore deleted docs (mark as deleted, but not expunged)
                if (!indexReader.isDeleted(i)) {
                    //  load the document
                    Document doc = indexReader.document(i);

                    String[] values = doc.getValues(SynonymIndexConstants.Field_synonymStore);
                    if (null != values) {
                        retGroups.add( new InternalSynonymGroup(values));
                    }
                }
            }
        } catch (IOException e) {
            throw new SynonymIndexReadException(e);
        }

        //  return built groups (possibly empty)
        return retGroups;
    }


    /**
     * Retrieve the InternalSynonymGroup which is identified by the given key.
     * If there is no InternalSynonymGroup with the given id in the index,
     * then null is returned.
     *
     * @param key
     * @return InternalSynonymGroup
     * @throws SynonymIndexReadException
     */
    private InternalSynonymGroup getSynonymGroupFromIndex(byte[] key)
    throws SynonymIndexReadException{
        // A null key yields null, the same result as an unknown key, and is never encoded.
        if (null == key) {
            return null;
        }

        //  encode in Base64, the form in which keys are indexed
        String base64EncodedKey = Base64.encode(key);

        return getSynonymGroupFromIndex(base64EncodedKey);
    }


    /**
     * Retrieve the InternalSynonymGroup which is identified by the base 64 encoded
     * key. If there is no InternalSynonymGroup with the given id in the index,
     * then null is returned.
     *
     * @param base64EncodedKey
     * @return InternalSynonymGroup
     * @throws SynonymIndexReadException
     */
    private InternalSynonymGroup getSynonymGroupFromIndex(String base64EncodedKey)
    throws SynonymIndexReadException{
        if ( null == base64EncodedKey) {
            return null;
        }
        InternalSynonymGroup retGroup = null;
 
        // When several documents share the key, each match replaces retGroup, so the last match
        // wins.
        try {
            // create term for synonym key
            Term term = new Term( SynonymIndexConstants.Field_key, base64EncodedKey );
            
            //  look for term in index
            TermDocs termDocs = indexReader.termDocs( term );
            
            // search for Key(term) in index
            while( termDocs.next() ) {
                Document doc = indexReader.document( termDocs.doc() );
                String[] values = doc.getValues( SynonymIndexConstants.Field_synonymStore );
                if( null != values ) {
                    retGroup = new InternalSynonymGroup();
                    for( int i = 0; i < values.length; ++i ) {
                        retGroup.add( values[i] );
                    }
                }
            }
        } catch ( IOException ioe ) {
            throw new SynonymIndexReadException( ioe );
        }

        //  return built group or null if none found
        return retGroup;
    }
    
    /**
     *  Open the index of synonym groups for a collection.
     *  @param cid - the collection id
     *  @return SynonymIndexReader
     *  @throws ConfigurationManagerException
     */
    public static SynonymIndexReader open( String cid )
    throws ConfigurationManagerException, SynonymIndexReadException
    {
        return new SynonymIndexReader( cid );
    }

    /**
     *  Open a specific synonym index
     *  @param path - directory containing the index 
     *  @return SynonymIndexReader
     */
    public static SynonymIndexReader open ( File path )
    throws SynonymIndexReadException
    {
        return new SynonymIndexReader( path );
    }


    /**
     * Indicates if there is a synonym index for a collection
     * @param cid - the collection id
     * @return true if an index exists for this collection otherwise false
     */
    static public boolean indexExists ( String cid ) {
        // Every failure, including a missing config or an I/O error, is reported as false and
        // never thrown.
        if (null == cid) {
            cid = ""; // $NON-NLS-1$
        }

        CollectionOnly collConfig = null;
        try {
            collConfig = ConfigurationManager.getConfigurationManager().getCollectionOnly(cid);

            if (collConfig != null) {
                String synIndexPath = collConfig.getSynonymDataPath();
                return indexExists(new File(synIndexPath));
            }
            return false;
        } catch (ConfigurationManagerException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Indicates if there is an index at a specific path
     * @param path
     * @return true if an index exists at this path otherwise false
     * @throws IOException
     */
    static public boolean indexExists ( File path )
    throws IOException
    {
        // Only checks for an index; nothing is opened, so nothing needs closing.
        FSDirectory dir = SearcherFactory.createDirectory(path);
        return IndexReader.indexExists(dir);
    }

}
