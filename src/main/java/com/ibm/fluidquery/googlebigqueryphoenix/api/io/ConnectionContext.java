package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ConnectionMarker;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.KeyColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Context of a client connection: row sources, row counter,
 * sink and pending errors.
 */
public class ConnectionContext implements ConnectionMarker {

    static String footprint = "$Revision$";

    /**
     * Holds the adapters in insertion order for index access, and by name for lookup.
     */
    private final ArrayList<BaseAdapter> rowSources = new ArrayList<BaseAdapter>();
    private final HashMap<String,BaseAdapter> rowSourcesByName= new HashMap<String,BaseAdapter>();

    private RowCounter counter= new RowCounter();
    private Connection2 sink;
    private final Logger logger;
    KeyColumn pending;
    
    /**
     * Create a client connection context
     *
     * @param logName suffix of the logger name
     */
    public ConnectionContext(final String logName) {
        super();
        logger= Logger.getLogger("datadirect.cloud.adapter." + logName);
    }

 
    /** add row source and name
     * @param target row source
     * @param name row source name
     */
    public void addRowSource(final BaseAdapter target, final String name) {
        this.rowSources.add(target);
        // A second adapter under the same name replaces the first one in the name map, but both
        // stay in the list.
        this.rowSourcesByName.put(name, target);
    }
    /** get the row source with the given name
     * @param name  row source name
     * @return rowsource or null
     */
    public BaseAdapter getRowSource(final String name) {
        return rowSourcesByName.get(name);
    }

    /**
     * Try to identify rowSource having provided name
     *
     * @param name
     *            table/collection name
     * @return row source or null if not found
     */
    public BaseAdapter findRowSource(final String name) {
        BaseAdapter found= null;
        for (int i = 0, k= this.rowSources.size(); i < k; ++i) {
            BaseAdapter rs= this.rowSources.get(i);
            // Matches on the adapter's current range name, not on the name it was registered
            // under. The first match in insertion order is returned.
            if (rs.currentRange.getName().equals(name)) {
                found= rs;
                break;
            }
        }
        return found;
    }

    /**
     * Look up the row source by the database name of the table.
     * @param table table metadata
     * @return row source or null if not found
     */
    public BaseAdapter getRowSourceFor(final TableMetadata table) {
        // The key is the database name of the table, so this only finds adapters registered under
        // that name.
        String key= table.getDatabase().getName();
        return rowSourcesByName.get(key);
    }

    /**
     * get row source count
     *
     * @return row source count
     */
    public int getRowSourceCount() {
        return rowSources.size();
    }

    /**
     * @return logger
     */
    public Logger getLogger() {
      
      return logger;
    }

    /**
     * get a row source object by number
     *
     * @param i index
     * @return  row source
     */
    public BaseAdapter getRowSourceAt(final int i) {
        return this.rowSources.get(i);
    }

    /**
     * Set the sink and send the pending errors to it.
     *
     * @param pipe  that connection
     */
    public void setSink(final Connection2 pipe) {
        sink= pipe;
        // Errors queued before a sink existed are delivered once one is set. A null sink just
        // clears the reference.
        if (pipe != null) { // send pending
            ProtocolException[] ary= this.takePending();
            for (int i= 0, k= ary.length; i < k; ++i) {
                // The sink is already set at this point, so each pending error is sent rather than
                // queued again.
                sendOrQueue(ary[i]);
            }
        }
    }

    /**
     * get sink
     * @return sink
     */
    public Connection2 getSink() {
        return sink;
    }

    /**
     * Swaps in a fresh counter and returns the old one, which must be passed back to popCounter to
     * restore it.
     */
    public Object pushCounter(final int maxRows, final int fetchSize) {
        Object tmp= counter;
        counter= new RowCounter();
        counter.setMaxRows(maxRows);
        counter.setFetchSize(fetchSize);
        return tmp;
    }

    public void popCounter(final Object old) {
        // The argument must be the object returned by pushCounter, or the cast fails.
        counter= (RowCounter) old;
    }

    public RowCounter getCounter() {
        return this.counter;
    }
    
    /**
     * set max rows
     *
     * @param maxRows max rows
     */
    public void setMaxRows(final int maxRows) {
        counter.setMaxRows(maxRows);
    }

    /**
     * set fetch size
     * @param fetchSize  new fetch size
     */
    public void setFetchSize(final int fetchSize) {
        counter.setFetchSize(fetchSize);
    }

    /**
     * set row count
     * @param rowCount  new row count
     */
    public void setRowCount(final int rowCount) {
        counter.setRowCount(rowCount);
    }

    /**
     * get row count
     * @return the row count
     */
    public int getRowCount() {
        return counter.getRowCount();
    }

    /**
     * delegates to the first row source.
     *
     * @param i value passed to the first row source
     * @return result of the first row source.
     * @throws ProtocolException database error.
     */
    public int getRowCountFor(final int i) throws ProtocolException {
        BaseAdapter ds= getRowSourceAt(0);
        // Only the first registered adapter is used, so at least one must exist.
        return ds.checkNonNegative(i);
    }

    /**
     * queue an error, keeping at most ten and no duplicates.
     * @param error  sql error
     */
    public void addPending(final PhoenixException error) { 
        if (this.pending == null) {
            this.pending= new KeyColumn();
        }
        else if (this.pending.size() > 9) {
            this.pending.removeOldest();
        }
        int p= this.pending.indexOf(error);
        if (p >= 0) {
            // A duplicate is removed and added again, which moves it to the newest position.
            this.pending.remove(p);
        }
        this.pending.add(error);
    }

    /**
     * take pending errors
     * @return  errors queued and not yet sent.
     */
    public ProtocolException[] takePending() {
        ProtocolException[] rv;
        if (this.pending == null) {
            // Returns a shared empty array when nothing has ever been queued.
            rv= ProtocolException.EMPTY_ARRAY; // no errors
        }
        else {
            rv= new ProtocolException[this.pending.size()];
            this.pending.toArray(rv);
            // The queue is emptied, so each error is returned only once.
            this.pending.clear();
        }
        return rv;
    }

    /**
     * send error immediately if the pipe is there, queue it otherwise.
     *
     * @param error  sql error
     */
    public void sendOrQueue(final PhoenixException error) {
        if (this.sink != null) {
            this.sink.send(error);
        }
        else {
            this.addPending(error);
        }
    }
    
}
