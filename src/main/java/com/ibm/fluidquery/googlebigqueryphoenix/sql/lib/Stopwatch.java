/*
 * Measures wall-clock milliseconds across one or more running spans. accumulatedTime holds the sum
 * of finished spans and startTime marks the current one. getElapsedMillis therefore adds the live
 * span while running, and getLapMillis reports only the live span.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

public class Stopwatch {
 
 private long startTime;
 
 private long pausedTime;
 
 private long accumulatedTime;
 
 boolean running;

 public Stopwatch() {
  this(true);
 }

 public Stopwatch(boolean start) {
  running = false;
  if (start)
   start();
 }

 public long getElapsedMillis() {
  if (running)
   return accumulatedTime + System.currentTimeMillis() - startTime;
  else
   return accumulatedTime;
 }

 public long getLapMillis() {
  if (running)
   return System.currentTimeMillis() - startTime;
  else
   return 0L;
 }

 public void reset() {
  // Clears the total and begins a new running span at once.
  accumulatedTime = 0L;
  start();	
 }

 public void start() {
  // Calling start while already running restarts the span without adding the time since the
  // previous start to the total.
  startTime = System.currentTimeMillis();
  running = true;
 }

 public void stop() {
  if (running) {
   long endTime = System.currentTimeMillis();
   accumulatedTime += endTime - startTime;
   running = false;
  }
 }
 
 public void restart() {
   // Stopping first folds the current span into the total: running 100 ms, restarting, then
   // running 50 ms gives elapsed 150 and lap 50.
   stop();
   start();
  }
 
 public String describeTotal(String items) {
  return items + " in " + getElapsedMillis() + " ms.";
 }

 public String describeLap(String op) {
  return op + " in " + getLapMillis() + " ms.";
 }

	@Override
	public String toString() {
		return super.toString() + "[running=" + running + ", startTime=" + startTime + ", total=" + accumulatedTime + "]";
	}

}
