/*
 * Contract for a handler that executes one request described by a string parameter table, reading
 * a binary input stream and writing a binary output stream, and that reports status, completion
 * and shutdown.
 */
package com.ibm.es.nuvo.inyo.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public interface InyoHandler extends InyoConstants
{
  abstract public void execute(Hashtable<String,String> params,
			       DataInputStream inStrm,
			       DataOutputStream outStrm) throws InyoException;

  abstract public StatusStructure getStatus() throws InyoException;

  abstract public void shutdown(Hashtable params,OutputStream out) throws InyoException;

  abstract public void shutdown() throws InyoException;

  abstract public void setDebugState(boolean val);

  abstract public void setProfileState(boolean val);

  abstract public boolean done();

  abstract public void setTimeOut(int timeOut);
}
