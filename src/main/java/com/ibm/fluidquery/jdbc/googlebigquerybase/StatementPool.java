/*
 * Keeps closed-over prepared and callable statements for reuse, in a doubly linked list ordered
 * from oldest (head) to most recently returned (tail). returnPreparedStatement and
 * returnCallableStatement reset a statement and append it at the tail, evicting and closing from
 * the head when poolSize passes maxPoolSize. getPreparedStatement and getCallableStatement scan
 * from the head for an entry with the same SQL and result-set options, unlink it and hand it back
 * wrapped by DriverFactory.creator, or return null on a miss. Hit and miss counters track lookups
 * while counting is enabled.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class StatementPool
{
	private static String footprint="$Revision$";

    public static final int TYPE_PREPARED_STATEMENT=1;
    public static final int TYPE_CALLABLE_STATEMENT=2;

    /**
     * Head is the oldest entry and the first to be evicted or matched; tail is where returned
     * statements are appended.
     */
    PoolEntry head;
    PoolEntry tail;
    int maxPoolSize;
    /**
     * Counts the entries currently linked between head and tail.
     */
    int poolSize=0;
    boolean countingEnabled;
    long hitCount;
    long missCount;
    /**
     * Only read by isFrozen; setFrozen uses it to mark the entries present at that moment as
     * reserved.
     */
    boolean frozen;

    /**
     * Starts empty with counting on; head and tail stay null until the first statement is
     * returned.
     */
    StatementPool(int maxPoolSize)
    {
        this.maxPoolSize=maxPoolSize;
        this.hitCount=0;
        this.missCount=0;
        this.countingEnabled=true;
        this.frozen=false;
    }

    public PoolEntry getHead()
    {
        return this.head;
    }

    public PoolEntry getTail()
    {
        return this.tail;
    }

    public int getPoolSize()
    {
        return this.poolSize;
    }

    public long getHitCount()
    {
        return this.hitCount;
    }

    public long getMissCount()
    {
        return this.missCount;
    }

    public void resetCounts()
    {
        this.hitCount=0;
        this.missCount=0;
    }

    public void setCountingEnabled(boolean enabled)
    {
        this.countingEnabled=enabled;
    }

    public int getMaxPoolSize()
    {
        return this.maxPoolSize;
    }

    /**
     * Shrinking closes surplus entries from the head. Example: poolSize 5, new max 3, so i is 2,
     * the two oldest statements are closed and unlinked, and poolSize becomes 3. A max of zero or
     * less empties the whole pool instead. Close failures are ignored and the entry is dropped
     * anyway.
     */
    public void setMaxPoolSize(int maxPoolSize)
    {
        int i;

        this.maxPoolSize = maxPoolSize;

        if (this.poolSize>this.maxPoolSize)
        {
        	if (maxPoolSize<=0)
        	{
        		this.empty();
        	}
        	else
        	{
		        i=this.poolSize - this.maxPoolSize;
		        while (i>0)
		        {
		            try
                    {
		                head.statement.close();
                    }
                    catch (SQLException e)
                    {
                    }
                    head = head.next;
		            i--;
		        }
		        this.poolSize=this.maxPoolSize;
        	}
        }
    }

    /**
     * Records the new wrapper on the statement so the statement knows which pooled wrapper
     * currently fronts it; addToPool clears this link when the statement comes back.
     */
    PreparedStatement createPreparedStatement(BasePreparedStatement stmt)
    {
        PooledPreparedStatement pooledStmt;

        pooledStmt = DriverFactory.creator.wrapPreparedStatement(stmt, this);
        stmt.pooledWrapper = pooledStmt;
        return pooledStmt;
    }

    CallableStatement createCallableStatement(CallableStatementImpl stmt)
    {
        PooledCallableStatement pooledStmt;

        pooledStmt = DriverFactory.creator.wrapCallableStatement(stmt, this);
        stmt.pooledWrapper = pooledStmt;
        return pooledStmt;
    }

    public void returnPreparedStatement(BasePreparedStatement stmt)
    {
        // A statement whose parameters cannot be cleared is closed and not pooled, so pooled
        // entries never carry old parameter values.
        try {stmt.clearParameters();} catch (SQLException e) {try {stmt.close();} catch (SQLException f) {} return;}

        addToPool(TYPE_PREPARED_STATEMENT,stmt);
    }

    public void returnCallableStatement(CallableStatementImpl stmt)
    {
        try {stmt.clearParameters();} catch (SQLException e) {try {stmt.close();} catch (SQLException f) {} return;}

        addToPool(TYPE_CALLABLE_STATEMENT,stmt);
    }

    /**
     * Any failure while resetting the batch, result sets or delegate closes the statement and
     * skips pooling, so only fully reset statements are linked.
     */
    private void addToPool(int type, BasePreparedStatement stmt)
    {
        PoolEntry p;
        PoolEntry q;
  
        try
        {
            stmt.clearPendingBatch();
            stmt.closeResultSets(3,false);
            stmt.delegate.reset();
        }
        catch (SQLException e) {try {stmt.close();} catch (SQLException f) {} return;}

        p=new PoolEntry();
        p.statement=stmt;
        p.type=type;
        // q is the old tail; the new entry becomes the tail and, if q exists, is linked after it.
        q=tail;
        tail=p;
        tail.prev=q;
        tail.next=null;
        // Clearing pooledWrapper detaches the earlier pooled wrapper; createPreparedStatement sets a
        // new one on reuse.
        stmt.pooledWrapper=null;

        if (q!=null)
        {
            q.next=tail;
        }

        // An empty list makes the new entry both head and tail.
        if (head==null)
        {
            head=tail;
        }

        poolSize++;

        // over capacity: close and drop the oldest entry
        if (poolSize>this.maxPoolSize)
        {
            // Example: max 2 holding A and B, returning C makes poolSize 3, so A is closed, B
            // becomes head and poolSize is 2. With max 0 the new entry is closed at once, and head
            // and tail both become null.
            try {head.statement.close();} catch (SQLException e) {}
            head=head.next;
            if (head!=null)
            {
                head.prev=null;
            }
            else
            {
                tail=null;
            }
            poolSize--;
        }
    }


    /**
     * Returns null on a miss, so the caller must then build a new statement itself.
     */
    public PreparedStatement getPreparedStatement(String sql, int type, int concurrency, int holdability, boolean returnKeys, String[] keyColumns)
    {
        return (PreparedStatement)findStatement(TYPE_PREPARED_STATEMENT,sql,type,concurrency, holdability, returnKeys, keyColumns);
    }

    public CallableStatement getCallableStatement(String sql, int type, int concurrency, int holdability)
    {
        return (CallableStatement)findStatement(TYPE_CALLABLE_STATEMENT,sql,type,concurrency,holdability,false,null);
    }

    /**
     * Null matches only null. Otherwise the arrays must have the same length and equal strings in
     * the same order, so {"A","B"} does not match {"B","A"}.
     */
    private boolean sameArrays(String[] a, String[] b)
    {
    	int i;
    	int n;

    	if (a==null)
    	{
    		if (b==null)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else
    	{
    		if (b==null)
    		{
    			return false;
    		}
    		else
    		{
    			if (a.length!=b.length)
    			{
    				return false;
    			}
    			else
    			{
    				n=a.length;
    				for (i=0;i<n;i++)
    				{
    					if (a[i].compareTo(b[i])!=0)
    					{
    						return false;
    					}    					
    				}
    				return true;
    			}
    		}
    	}
    }

    /**
     * Walks from head to tail, so the oldest matching entry is reused first. A match needs the
     * same entry type, SQL, requested result-set type, concurrency, holdability, generated-keys
     * flag and key column names.
     */
    private Statement findStatement(int type, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean returnKeys, String[] keyColumns)
    {
        PoolEntry p;
        p=this.head;

        while (p!=null)
        {
            if (p.type==type)
            {
                // The delegate's sqlText is tried first; when it is null or differs, the SQL of
                // its current query is compared.
                if ((p.statement.delegate.sqlText!=null && p.statement.delegate.sqlText.equals(sql)) || p.statement.delegate.currentQuery.getSql().equals(sql))
                {
                    if (p.statement.requestedResultSetType==resultSetType)
                    {
                        if (p.statement.requestedResultSetConcurrency==resultSetConcurrency)
                        {
                            if (p.statement.resultSetHoldability==resultSetHoldability)
                            {
	                            if (p.statement.generatedKeysRequested==returnKeys)
	                            {
	                            	if (this.sameArrays(p.statement.delegate.columnNames, keyColumns))
	                            	{
		                                // Unlinks the matched entry by joining its neighbours and
		                                // moving head or tail past it, then shrinks poolSize.
		                                if (p.next!=null)
		                                {
		                                    p.next.prev=p.prev;
		                                }
		                                if (p.prev!=null)
		                                {
		                                    p.prev.next=p.next;
		                                }
		                                if (p==head)
		                                {
		                                    head=head.next;
		                                }
		                                if (p==tail)
		                                {
		                                    tail=tail.prev;
		                                    if (tail==null)
		                                    {
		                                        tail=head;
		                                    }
		                                }
		                                poolSize--;
		                                if (countingEnabled)
		                                {
		                                    hitCount++;
		                                }
		
		                                // Entries of the callable type were added through
		                                // returnCallableStatement, so the cast matches what was
		                                // stored.
		                                if (type==TYPE_CALLABLE_STATEMENT)
		                                {
		                                    return createCallableStatement((CallableStatementImpl)p.statement);
		                                }
		                                else
		                                {
		                                    return createPreparedStatement(p.statement);
		                                }
	                            	}
	                            }
                            }
                        }
                    }
                }
            }

            p=p.next;
        }

        // A miss is counted only after the whole list was scanned without a match.
        if (countingEnabled)
        {
            missCount++;
        }

        return null;
    }

    /**
     * Closes every entry from the head, ignoring close failures, then resets poolSize and tail so
     * the pool can be refilled.
     */
    public void empty()
    {
        while (head!=null)
        {
            try
            {
                head.statement.close();
            }
            catch (SQLException e) {}
            head=head.next;
        }
        poolSize=0;
        tail=null;
    }

    public boolean isFrozen()
    {
        return this.frozen;
    }

    /**
     * Passing false only clears the flag; reserved marks already set on statements stay as they
     * are.
     */
    public void setFrozen(boolean frozen)
    {
        PoolEntry p;

        this.frozen=frozen;

        if (frozen)
        {
            p=this.head;
            while (p!=null)
            {
                p.statement.reserved=true;
                p=p.next;
            }
        }
    }

    /**
     * List node holding one pooled statement and the TYPE_ constant that says which getter may
     * match it.
     */
    public class PoolEntry
    {
        BasePreparedStatement statement;
        int type;
        PoolEntry next;
        PoolEntry prev;

        public BasePreparedStatement getStatement()
        {
            return this.statement;
        }

        public int getType()
        {
            return this.type;
        }

        public PoolEntry getNext()
        {
            return this.next;
        }

        public PoolEntry getPrev()
        {
            return this.prev;
        }
    }
}
