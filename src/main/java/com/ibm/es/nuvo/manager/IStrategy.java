package com.ibm.es.nuvo.manager;

public interface IStrategy {

	/**
	 * returns the next task
	 * 
	 * @param lastIndexerTask the previously run task
	 * @return the next task which is ready to be run
	 */
	public IndexerTask getNextTask(IndexerTask lastIndexerTask);

	/**
	 * Takes the given task out of the strategy's scheduling.
	 */
	public void removeTask(IndexerTask indexerTask);

	public void addWaitingTask(IndexerTask task);

}
