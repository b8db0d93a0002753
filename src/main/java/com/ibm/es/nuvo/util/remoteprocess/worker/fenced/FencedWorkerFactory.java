/*
 * Builds a Worker from the given global Properties and worker id, reporting creation failures as
 * RemoteProcessException.
 */
package com.ibm.es.nuvo.util.remoteprocess.worker.fenced;

import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.worker.Worker;

import java.util.Properties;

public interface FencedWorkerFactory {
	public Worker createWorker(Properties globalprop, int workerId) throws RemoteProcessException;
}
