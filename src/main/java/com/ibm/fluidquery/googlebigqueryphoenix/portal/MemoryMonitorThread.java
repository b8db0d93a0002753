/*
 * Tracks the peak memory of the running process on a background thread by running the Windows
 * tasklist command and parsing a number out of its output. After startMonitor, run waits in 100 ms
 * steps until reset clears running, then samples once a second and keeps the largest reading until
 * stopAndGetPeak sets finished. The running and finished flags and peakMemory are shared between
 * the caller's thread and this thread. At the end the peak is multiplied by 1024; stopAndGetPeak
 * returns whatever peakMemory holds when it is called.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;

public class MemoryMonitorThread extends Thread {

   /**
    * running is true from startMonitor until reset, and finished is set by stopAndGetPeak or by a
    * failed start.
    */
   private boolean running, finished;
   private long peakMemory = 0;

   public MemoryMonitorThread() {
   }

   public boolean startMonitor() {

      running = true;
      finished = false;

      try {
         // The name is set only after the thread has started.
         start();
         setName("memory-thread");
         return true;
      }
      catch (Exception ex) {
         System.out.println("Couldn't start memory thread because of " + ex);
         finished = true;
         running = false;
         return false;
      }
   }

   @Override
   public void run() {

      long temp;

      // The text before '@' in the runtime name is taken as the process id passed to tasklist.
      String vmName = ManagementFactory.getRuntimeMXBean().getName();
      int p = vmName.indexOf('@');
      String pid = vmName.substring(0, p);

      // Wait until reset() clears the running flag; a monitor stopped before that has nothing to
      // measure and ends.
      while (true) {
         if (!running) {
            break;
         }
         if (finished) {
            return;
         }
         PhoenixDriver.sleep(100L);
      }

      try {
         byte[] txt = new byte[500];

         while (true) {
            PhoenixDriver.sleep(1000L);
            // Each pass sleeps one second before sampling, so a stop is seen only after one more
            // sample.
            temp = readMemoryUsage(pid, txt);
            if (temp > peakMemory) {
               peakMemory = temp;
            }
            if (finished) {
               break;
            }
         }
      }
      catch (Exception ex) {
         ex.printStackTrace(System.err);
      }

      // Treats the reading as kilobytes and turns it into bytes, e.g. 12345 becomes 12641280.
      peakMemory = peakMemory * 1024L;
   }

   /**
    * Runs tasklist through cmd /c, filtered on the process id and without a header row, and reads
    * at most 500 bytes of its output into txt.
    */
   private static long readMemoryUsage(String pid, byte[] txt) throws IOException {

      String cmd = "tasklist /NH /FI \"PID eq " + pid + "\"";
      String[] cmds = new String[]
      { "cmd", "/c", cmd };

      Process proc = Runtime.getRuntime().exec(cmds);

      int read = 0;
      InputStream in = proc.getInputStream();
      while (true) {
         int count = in.read(txt, read, txt.length - read);
         if (count == -1) {
            break;
         }
         read = read + count;
      }

      // Parsing starts at fixed byte offset 65 and skips spaces, then reads digits up to offset 80
      // while ignoring commas, so "12,345" yields 12345.
      int j = 65;
      while (txt[j] == (byte)32) {
         j++;
      }

      long memory = 0, digit;
      while (j < 80) {
         if ((txt[j] <= (byte)57) && (txt[j] >= (byte)48)) {
            digit = (long)txt[j] - (long)48;
            memory = (memory * 10) + digit;
         }
         else if (txt[j] == (byte)44) {
            // skip thousands separator
         }
         else {
            break;
         }
         j++;
      }

      return memory;
   }

   /**
    * Clearing running releases run from its waiting loop into the sampling loop, with the peak
    * starting at zero.
    */
   public void reset() {

      peakMemory = 0;
      running = false;
   }

   /**
    * Sets finished so the sampling loop ends after its current pass.
    */
   public long stopAndGetPeak() {

      finished = true;
      return peakMemory;
   }
}
