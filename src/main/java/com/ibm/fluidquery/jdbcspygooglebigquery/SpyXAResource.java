/*
 * Writes each XA call made on a wrapped XAResource to a SpyLogger, then passes it on. Every method
 * opens its entry through call, logs its remaining arguments, delegates, and logs OK with any
 * result. An XAException from the wrapped resource propagates with no OK line, which is how a
 * failed call shows in the log.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Logs each call on the XAResource of a spied XAConnection (SpyXAConnection.getXAResource) and
 * passes it on.
 */
public class SpyXAResource implements XAResource
{
  private static String footprint = "$Revision$";

  private XAResource resource;
  private SpyLogger logger;
  private int id;
  /**
   * Counter shared by all instances and bumped in the constructor, so the first wrapper is
   * labelled XAResource[1] and the second XAResource[2].
   */
  private static int nextId = 0;

  public SpyXAResource(XAResource resource, SpyLogger logger)
  {
    this.resource = resource;
    this.logger = logger;
    id = ++nextId;
  }

  /**
   * Begins each entry with a blank line and the label, e.g. XAResource[3].prepare(Xid xid); the
   * xid line is printed only when the call has one.
   */
  private void call(String method, Xid xid)
  {
    logger.println("\n" + this + "." + method);
    if (xid != null)
      logger.println("xid = " + xid);
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    call("commit(Xid xid, boolean onePhase)", xid);
    logger.println("onePhase = " + onePhase);
    resource.commit(xid, onePhase);
    logger.println("OK");
  }

  public void end(Xid xid, int flags) throws XAException
  {
    call("end(Xid xid, int flags)", xid);
    logger.println("flags = " + flags);
    resource.end(xid, flags);
    logger.println("OK");
  }

  public void forget(Xid xid) throws XAException
  {
    call("forget(Xid xid)", xid);
    resource.forget(xid);
    logger.println("OK");
  }

  public int getTransactionTimeout() throws XAException
  {
    call("getTransactionTimeout()", null);
    int seconds = resource.getTransactionTimeout();
    logger.println("OK (" + seconds + ")");
    return seconds;
  }

  public boolean isSameRM(XAResource other) throws XAException
  {
    call("isSameRM(XAResource other)", null);
    // Another spy is unwrapped first, so the wrapped resource compares itself with the other
    // wrapped resource rather than with a SpyXAResource.
    boolean same = resource.isSameRM(other instanceof SpyXAResource ? ((SpyXAResource) other).resource : other);
    logger.println("OK (" + same + ")");
    return same;
  }

  public int prepare(Xid xid) throws XAException
  {
    call("prepare(Xid xid)", xid);
    int vote = resource.prepare(xid);
    logger.println("OK (" + vote + ")");
    return vote;
  }

  public Xid[] recover(int flag) throws XAException
  {
    call("recover(int flag)", null);
    logger.println("flag = " + flag);
    Xid[] xids = resource.recover(flag);
    // Only the number of recovered ids is logged, and a null array is counted as 0.
    logger.println("OK (" + (xids == null ? 0 : xids.length) + ")");
    return xids;
  }

  public void rollback(Xid xid) throws XAException
  {
    call("rollback(Xid xid)", xid);
    resource.rollback(xid);
    logger.println("OK");
  }

  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    call("setTransactionTimeout(int seconds)", null);
    logger.println("seconds = " + seconds);
    boolean set = resource.setTransactionTimeout(seconds);
    logger.println("OK (" + set + ")");
    return set;
  }

  public void start(Xid xid, int flags) throws XAException
  {
    call("start(Xid xid, int flags)", xid);
    logger.println("flags = " + flags);
    resource.start(xid, flags);
    logger.println("OK");
  }

  /**
   * Final, so the label that call prints stays XAResource[id] in any subclass.
   */
  public final String toString()
  {
    return "XAResource[" + id + "]";
  }
}
