package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Response;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 *  This class is used to provide access to a stream of search results managed by
 *  the TextSearchServer
 * */
public class SearchResultStream
{
    private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(
            com.ibm.ecmts.client.api.SearchResultStream.class.getName());

    /* Instance variables */
    private Response response;
    private InyoClient client;
    private Iterator resultIter;
    private boolean done;
    private boolean isClosed = false;

    /**
     *   Constructor 
     */
    protected SearchResultStream(InyoClient client, Response response)
    {
        // Initialize the instance variables.
        this.client = client;
        this.response = response;
        
        // Advance to the first chunk of results.
        advanceChunk();
    }
    
    /**
     * Close the connection if the stream was not read to the end or closed.
     */
    protected void finalize() throws Throwable {
        try {
            // Only a stream still holding a connection closes it here; a stream that was closed or
            // read to the end has a null client.
            if (client != null)
                close();
        } finally {
            super.finalize();
        }
    }

    /**
     *   Checks to see if there are any more search results and returns a boolean indicating whether
     *   more results exist.
     *   
     *   @return a boolean indicating whether more results exist.
     *   @throws GeneralClientException 
     */
    public boolean hasNext() throws GeneralClientException
    {
        // There are no more results when the done indicator is turned on.
        if (done || isClosed)
            return false;

        // There are more results when the result iterator has more results.
        if (resultIter.hasNext())
            return true;
        
        // If the result iterator doesn't have anymore results, advance to the next chunk of results.
        try
        {
            // Retrieve the next set of response data.
            response.parseSearchResultsNext(1024);

            // Try to advance the chunk.
            advanceChunk();
        } 
        catch (IOException e)
        {
            // The stream is closed before the exception is rethrown, so the connection is handed
            // back or discarded and later hasNext calls return false.
            close();
            
            GeneralClientException exToThrow = new GeneralClientException(e);
            s_logger.severe("Exception during SearchResultStream.hasNext: "+exToThrow.getFormattedText(true));
            throw exToThrow;
        }

        // Return the state of the done indicator.
        return !done;
    }

    /**
     * Returns the next search result
     * @return the next search result
     */
    public SearchResult next()  throws GeneralClientException
    {
        // Check to see if there are any more results.
        if (hasNext())
        {
            // If there are more results, return the next result.
            return (SearchResult) resultIter.next();
        }
        else
            // If there are no more results, throw an exception.
            throw new NoSuchElementException();
    }
    
    /**
     * Closes the connection.
     * 
     */
    public void close() 
    {
        isClosed = true;
        closeConnection();
    }    
    
    // Method closes the connection. If the response was read completely the connection is released
    // to the connection pool; otherwise it is reported as lost and closed.
    private void closeConnection()
    {
        if (client != null)
        {
            // A connection is returned to the pool for reuse only when the response was read to
            // the end; if unread data remains it is reported as lost and closed.
            if (!response.getContinueReading())
            {
                ConnectionPool.getInstance().release(client);
            }
            else
            {
                ConnectionPool.getInstance().releaseLostConnection(client);      
                try {client.close();} catch (Exception e) {} 
            }
            // Clearing the client makes closeConnection idempotent, so close, setDone and finalize
            // may all run without releasing the connection twice.
            client = null;
        }
    }
    
    // Set the done indicator and close the inyo connection.  This is called when we detect
    // that there are no more results.
    private void setDone()
    {
        // The done flag is set before the connection is closed, so hasNext returns false from then
        // on.
        done = true;
        closeConnection();
    }
    
    // Advance the result chunk to the next chunk of results.
    private void advanceChunk()
    {
        // Retrieve the search results list.
        List results = response.getResultList();
        
        // If the results list is null, indicate that there are no more results.
        if (results == null)
        {
            // A null result list ends the stream in the same way as an empty chunk.
            setDone();
        }
        else
        {
            // Invoke the iterator method on the results list.
            resultIter = results.iterator();
            
            // If the result chunk has no results, set the done indicator.
            if (!resultIter.hasNext())
            {
                setDone();
            }
            
            // If there are no more results to read from the server, close
            // the connection.
            else if (!response.getContinueReading())
            {
                // The last chunk still holds results to iterate, so done stays false, but the
                // connection can be released now because nothing more will be read from the
                // server.
                closeConnection();
            }
        }
    }
}
