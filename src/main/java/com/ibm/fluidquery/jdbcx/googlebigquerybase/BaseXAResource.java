/*
 * Abstract base for an XA resource that holds the connection, the statement handler, the exception
 * helper, a state flag and a transaction mode, and leaves every XA operation to subclasses. The
 * open, close and reset hooks do nothing here, reopen ignores its flags and calls open, and isOpen
 * always answers true. Two resources count as the same when their getIdentity strings are equal.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public abstract class BaseXAResource {

    private static String footprint = "$Revision$";

    // state of resource
    protected static final int STATE_CLOSED = 0;
    protected static final int STATE_IN_TRANSACTION = 1;
    protected static final int STATE_OPEN = 2;
    /**
     * A new resource starts in STATE_OPEN. Nothing in this class changes the value, so moving to
     * STATE_IN_TRANSACTION or STATE_CLOSED is up to subclasses.
     */
    protected int resourceState = STATE_OPEN;

    /**
     * How branches map onto connection transactions: 0 none, above 0 a connection transaction from
     * start to end of the branch, 2 also one around each later call.
     */
    protected int transactionMode;

    protected BaseConnection connection;
    protected PooledXAConnection statementHandler;

    protected BaseExceptions exceptions;

    /**
     * xaFlags is not used here. Reopening is just open, which is a no-op unless a subclass
     * overrides it.
     */
    protected void reopen (int xaFlags) throws SQLException {
        this.open ();
    }

    protected void open () throws SQLException {
    }

    protected void close () throws SQLException {
    }

    protected void reset () throws SQLException {
    }

    /**
     * Reports open regardless of resourceState, so subclasses that track closing must override
     * this.
     */
    protected boolean isOpen () {
        return true;
    }

    protected abstract void commit (Xid xid, boolean onePhase) throws XAException;

    protected abstract void end (Xid xid, int flags) throws XAException;

    protected abstract void forget (Xid xid) throws XAException;

    protected abstract int getTransactionTimeout () throws XAException;

    protected abstract int prepare (Xid xid) throws XAException;

    protected abstract Xid[] recover (int xaFlags) throws XAException;

    protected abstract void rollback (Xid xid) throws XAException;

    protected abstract boolean setTransactionTimeout (int seconds) throws XAException;

    protected abstract void start (Xid xid, int flags) throws XAException;

    protected abstract String getIdentity () throws XAException;

    /**
     * Equality rests only on getIdentity. If this resource's identity is null, the equals call
     * throws NullPointerException.
     */
    protected boolean isSameAs (BaseXAResource myXAResource) throws XAException {
        return getIdentity().equals(myXAResource.getIdentity());
    }

}
