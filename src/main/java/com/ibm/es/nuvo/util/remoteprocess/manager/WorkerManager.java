/*
 * Contract for a pool of workers: set up with default or explicit minimum and maximum counts,
 * lease a worker with getAvailableWorker and hand it back with releaseWorker, or remove one with
 * destroyWorker or killWorker. Only killWorker and workersState declare no RemoteProcessException.
 */
package com.ibm.es.nuvo.util.remoteprocess.manager;

import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.worker.Worker;

public interface WorkerManager {
  public void     initialize()                             throws RemoteProcessException;
  public void     initialize(int miniumWorker,
                             int maximumWorker)            throws RemoteProcessException;
  public Worker   getAvailableWorker()                     throws RemoteProcessException;
  public void     releaseWorker(Worker worker)             throws RemoteProcessException;
  public void     destroyWorker(Worker worker)             throws RemoteProcessException;
  public void     killWorker(Worker worker);
  public void     terminate()                              throws RemoteProcessException;
  public String   workersState();
}
