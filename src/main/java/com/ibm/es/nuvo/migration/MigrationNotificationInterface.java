/*
 * Callback receiving a migration's total step count and each completed step.
 */
package com.ibm.es.nuvo.migration;

public interface MigrationNotificationInterface
{
	public void totalNumberOfSteps(int numSteps);
	public void stepCompleted();
}
