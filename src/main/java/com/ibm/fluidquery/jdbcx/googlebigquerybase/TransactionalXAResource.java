/*
 * Wraps a BaseXAResource delegate so that every XAResource call runs while holding the monitor of
 * the shared PooledXAConnection. Each method that takes an Xid checks it first, then brackets the
 * delegate call with connection work chosen by delegate.transactionMode. In start and end, any
 * positive mode also begins or ends a connection transaction, and both methods toggle the
 * connection's XA-active flag. In prepare, commit, rollback, forget and recover, only mode 2 wraps
 * the single call in beginTransaction/endTransaction. SQLExceptions from the connection are
 * rethrown as XAException with the same message, and a failing delegate call closes the mode-2
 * bracket before its error propagates.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * TransactionalXAResource is a wrapper for BaseXAResource. Every call is synchronized on the
 * PooledXAConnection and forwarded to the BaseXAResource delegate.
 */ 
public class TransactionalXAResource implements XAResource {

  private static String footprint = "$Revision$";

  /**
   * Holds all XA behavior; its transactionMode field decides the bracketing: greater than 0
   * brackets start/end, and equal to 2 brackets each other call.
   */
  private BaseXAResource delegate;
  /**
   * Lock object: every public method here synchronizes on it, so these calls on one connection do
   * not interleave.
   */
  protected PooledXAConnection connection;
  /**
   * Set once a recovery scan counts as finished while the delegate is open; recover with TMNOFLAGS
   * or TMENDRSCAN alone then fails with XAER_INVAL, and a TMSTARTRSCAN call clears it.
   */
  private boolean recoverInProgress;
  
  /*
   * Construct a new TransactionalXAResource.
   * 
   * @param connection the XAConnection which is enlisted in a transaction 
   * @param delegate the BaseXAResource which is encapsulates all XA behavior
   */
  TransactionalXAResource(PooledXAConnection connection, BaseXAResource delegate) {
    this.connection = connection;
    this.delegate = delegate;
    this.recoverInProgress = false;
  }
  
  // javax.transaction.xa methods throw XAException instead of SQLException
  public void start(Xid xid, int flags) throws XAException {
    synchronized (connection) {
      try {
        // begin an XA transaction and enlist this connection
        validateXid(xid);

        try {
          // A failed begin here is converted to XAException and lands in the outer catch, which
          // resets the flag and ends the transaction.
          if (delegate.transactionMode > 0) connection.beginTransaction ();
          connection.setXaTransactionActive(true);
        }
        catch (SQLException e) {
          throw new XAException(e.getMessage());
        }

        // The delegate starts only after the connection is enlisted; if it throws, the outer catch
        // reverses both steps.
        delegate.start(xid,flags);
      }
      catch (XAException e) {
        // undo the enlistment before rethrowing
        try {
          connection.setXaTransactionActive(false);
          if (delegate.transactionMode > 0) connection.endTransaction ();
        }
        catch (SQLException e1) {
        }
        // The original XAException is rethrown, including one from validateXid before anything was
        // enlisted; SQLExceptions from the cleanup are discarded.
        throw e;
      }
    }

  }

  public void end(Xid xid, int flags) throws XAException{
    synchronized (connection) {
      // end XA transaction
      validateXid(xid);

      // The delegate ends before the connection is released; if it throws, the XA-active flag and
      // connection transaction are left as they were.
      delegate.end(xid,flags);

      try {
        connection.setXaTransactionActive(false);
        if (delegate.transactionMode > 0) connection.endTransaction ();
      }
      catch (SQLException e) {
        throw new XAException(e.getMessage());
      }

    }
  }

  /**
   * The delegate's vote is returned unchanged; an SQLException from beginning or ending the mode-2
   * bracket becomes an XAException with the same message.
   */
  public int prepare(Xid xid) throws XAException {
    synchronized (connection) {
      validateXid(xid);

      try {
        // in mode 2 the call is bracketed by beginTransaction/endTransaction
        if (delegate.transactionMode == 2) 
          connection.beginTransaction ();

          // In mode 2 an exception from the delegate still ends the connection transaction before
          // it is rethrown.
          int result;
          try {
            result = delegate.prepare(xid);
          }
          catch (XAException e) {
            // Closes the mode-2 bracket opened above, so a failed prepare does not leave the
            // connection transaction open; in other modes the helper does nothing.
            endCallTransactionQuietly();
            throw e;
          }

          if (delegate.transactionMode == 2) 
            connection.endTransaction ();

        return result;
      }
      catch (SQLException e) {
        throw new XAException(e.getMessage());
      }
    }

  }

  /**
   * onePhase is passed straight through; bracketing and failure handling follow the same mode-2
   * pattern as prepare.
   */
  public void commit(Xid xid, boolean onePhase) throws XAException {
    synchronized (connection) {
      validateXid(xid);

      try {
        // commit an XA transaction
        if (delegate.transactionMode == 2) 
          connection.beginTransaction ();

        try {
          delegate.commit(xid,onePhase);
        }
        catch (XAException e) {
          endCallTransactionQuietly();
          throw e;
        }

        if (delegate.transactionMode == 2) 
          connection.endTransaction ();
      }
      catch (SQLException e) {
        throw new XAException(e.getMessage());
      }
    }

  }

  public void rollback(Xid xid) throws XAException { 
    synchronized (connection) {
      validateXid(xid);
      
      try {
        if (delegate.transactionMode == 2) 
          connection.beginTransaction ();

        try {
          delegate.rollback(xid);
        }
        catch (XAException e) {
          endCallTransactionQuietly();
          throw e;
        }

        if (delegate.transactionMode == 2) 
          connection.endTransaction ();

      }
      catch (SQLException e) {
        throw new XAException(e.getMessage());
      }
    }

  }

  /**
   * The XAException handler covers the whole body, including validateXid, and ends the mode-2
   * bracket quietly before rethrowing.
   */
  public void forget(Xid xid) throws XAException {
    synchronized (connection) {
      validateXid(xid);
      try {
        if (delegate.transactionMode == 2) 
          connection.beginTransaction ();

        delegate.forget(xid);

        if (delegate.transactionMode == 2) 
          connection.endTransaction ();

      }
      catch (SQLException e) {
        throw new XAException(e.getMessage());
      }
      catch (XAException e) {
        endCallTransactionQuietly();
        throw e;
      }
    }

  }

  /**
   * When the delegate is open, only flags containing TMSTARTRSCAN reach it; TMENDRSCAN or
   * TMNOFLAGS alone return an empty array once, then XAER_INVAL until the next start scan. When it
   * is not open, all four accepted flag values go to the delegate.
   */
  public Xid[] recover(int flags) throws XAException { 
    synchronized (connection) {
      try {
        if (delegate.transactionMode == 2) 
          connection.beginTransaction ();

        if (delegate.isOpen()) {
          // start of a recovery scan
          if (flags==XAResource.TMSTARTRSCAN || flags==(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
            recoverInProgress = false;
            Xid[] result = delegate.recover(flags);
            if ((flags&javax.transaction.xa.XAResource.TMENDRSCAN) != 0) {
              // Example: TMSTARTRSCAN|TMENDRSCAN returns the delegate's list and sets the flag, so
              // a following TMENDRSCAN fails; with TMSTARTRSCAN alone the flag stays false and the
              // next TMENDRSCAN returns an empty array.
              recoverInProgress = true;
            }

            if (delegate.transactionMode == 2) 
              connection.endTransaction ();
      
            return result;
          } 
          // end of a recovery scan, or no flags
          else if (flags==javax.transaction.xa.XAResource.TMENDRSCAN || flags==XAResource.TMNOFLAGS) {
            if (recoverInProgress) throw new XAException(XAException.XAER_INVAL);

            // Nothing is fetched from the delegate here; the scan is marked finished, so a repeat
            // without a new start scan is rejected.
            Xid[] result = new Xid[0];
            recoverInProgress = true;

            if (delegate.transactionMode == 2) 
              connection.endTransaction ();

            return result;
          }
        }
        else { 
          if (flags==XAResource.TMSTARTRSCAN || flags==(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN) || flags==XAResource.TMNOFLAGS || flags==XAResource.TMENDRSCAN) {
            Xid[] result = delegate.recover(flags);

            if (delegate.transactionMode == 2) 
              connection.endTransaction ();

            return result;
          }
        }
        if (delegate.transactionMode == 2) 
          connection.endTransaction ();
      }
      catch (SQLException e) {
        throw new XAException(e.getMessage());
      }
      catch (XAException e) {
        // Also reached by the XAER_INVAL for a repeated end-scan call, so the mode-2 bracket is
        // closed in that case too.
        endCallTransactionQuietly();
        throw e;
      }

      // Reached only for flag values not accepted above, after the bracket has been ended.
      throw new XAException(XAException.XAER_INVAL);
    }
  }
  
  public boolean setTransactionTimeout(int seconds) throws XAException {
    synchronized (connection) {
      return delegate.setTransactionTimeout(seconds);
    }
  }

  public int getTransactionTimeout() throws XAException {
    synchronized (connection) {
      return delegate.getTransactionTimeout();
    }
  }

  /**
   * Resources match only when xares is another TransactionalXAResource whose delegate isSameAs
   * reports as the same; any other XAResource type yields false through the ClassCastException.
   */
  public boolean isSameRM(XAResource xares) throws XAException { 
    synchronized (connection) {
      try {
        TransactionalXAResource tRes = (TransactionalXAResource)xares;
        return delegate.isSameAs(tRes.delegate);
      }
      catch (ClassCastException e) {
        return false;
      }
    }
  }

  /**
   * Used on failure paths: ends a mode-2 connection transaction and discards any SQLException, so
   * the caller's XAException is the one that propagates.
   */
  private void endCallTransactionQuietly() {
    if (delegate.transactionMode == 2) {
      try {
        connection.endTransaction ();
      }
      catch (SQLException e) {
      }
    }
  }

  /**
   * Rejects with XAER_INVAL a null Xid, or a global id or branch qualifier that is null, empty or
   * longer than Xid.MAXGTRIDSIZE / MAXBQUALSIZE (64 bytes each); the format id is not checked.
   */
  private void validateXid(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    
    byte[] b = xid.getGlobalTransactionId();
    if (b == null || b.length ==0 || b.length > Xid.MAXGTRIDSIZE) {
      throw new XAException(XAException.XAER_INVAL);
    }

    b = xid.getBranchQualifier();
    if (b == null || b.length ==0 || b.length > Xid.MAXBQUALSIZE) {
      throw new XAException(XAException.XAER_INVAL);
    }
  }

}
