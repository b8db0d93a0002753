/*
 * Holds the three Xid parts: the constructor stores the given format id and byte arrays as
 * references, and the getters return those same arrays, so later changes by the caller stay
 * visible.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import javax.transaction.xa.Xid;

public class XidImpl implements Xid {

  private static String footprint = "$Revision$";
  
  protected int formatId;
  protected byte[] globalTransactionId;
  protected byte[] branchQualifier;

  public XidImpl(){
  }

  public XidImpl(int formatId, byte[] globalTransactionId, byte[] branchQualifier){
    this.formatId = formatId;
    this.globalTransactionId = globalTransactionId;
    this.branchQualifier = branchQualifier;
  }

  public int getFormatId(){
    return formatId;
  }

  public byte[] getBranchQualifier(){
    return branchQualifier;
  }

  public byte[] getGlobalTransactionId(){
    return globalTransactionId;
  }

}
