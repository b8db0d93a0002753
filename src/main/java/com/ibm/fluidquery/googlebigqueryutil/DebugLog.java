package com.ibm.fluidquery.googlebigqueryutil;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * Debug routines.
 */
public final class DebugLog
{
  static private String footprint = "$Revision$";
  /**
   * When true, counters, tasks and assertions are all skipped, and out points at the silent
   * stream.
   */
  static public boolean disabled = false;

  static private PrintStream savedOut = null;
  /**
   * Public so callers can print straight to it. disable() swaps it for silentOut, so callers never
   * need to test the flag before printing.
   */
  static public PrintStream out = System.out;
  static private PrintStream silentOut = new NullPrintStream();
  /**
   * Counts are keyed by name. A name never set reads as zero, so no counter has to be created
   * first.
   */
  private static HashMap<String, Integer> counters = new HashMap<String, Integer>();

  /**
   * Enable debugging.
   */
  public static void enable()
  {
    disabled = false;
    // Restores the stream captured by the last disable(). This also replaces any stream set
    // through setOutput while logging was disabled.
    if (savedOut != null) {
      out = savedOut;
    }
  }

  /**
   * Disable debugging.
   */
  public static void disable()
  {
    disabled = true;
    // Saved before the swap so that a later enable() can put the stream back.
    savedOut = out;
    out = silentOut;
  }

  /**
   * Get a counter.
   *
   * @param name - the name of the counter
   * @return the value of the counter
   */
  public static int getCount(String name)
  {
    // While disabled every counter reads as zero. Stored values are kept and show again after
    // enable().
    if (disabled) {
      return 0;
    }

    if (counters.containsKey(name)) {
      return counters.get(name).intValue();
    } else {
      return 0;  // Counter values default to zero.
    }
  }

  /**
   * Set a counter.
   *
   * @param name - the name of the counter
   * @param value - set the counter to this value
   */
  public static void setCount(String name, int value)
  {
    if (disabled) {
      return;
    }

    counters.put(name, new Integer(value));
  }

  /**
   * Increment a counter.
   *
   * @param name - the name of the counter
   */
  public static void increment(String name)
  {
    if (disabled) {
      return;
    }

    // Reading through getCount means a new name starts at zero, so the first increment stores 1.
    // Int arithmetic wraps: incrementing Integer.MAX_VALUE stores Integer.MIN_VALUE.
    int value = getCount(name);
    value++;
    setCount(name, value);
  }

  /**
   * Decrement a counter.
   *
   * @param name - the name of the counter
   */
  public static void decrement(String name)
  {
    if (disabled) {
      return;
    }

    // A name never set starts at zero, so a first decrement stores -1.
    int value = getCount(name);
    value--;
    setCount(name, value);
  }

  /**
   * Dump out the counter values.
   */
  public static void dumpCounts()
  {
    if (disabled) {
      return;
    }

    // HashMap iteration order is unspecified, so the lines come out in no fixed order.
    for (String name: counters.keySet()) {
      out.println(name + "=" + counters.get(name));
    }
  }

  /**
   * Run a task.
   */
  public final static void runTask(final Task task)
  {
    // While disabled the task does not run at all, so nothing it does may be needed for normal
    // operation.
    if (disabled) {
      return;
    }

    task.execute();
  }

  /**
   * Set the output stream for our DebugLogs.
   *
   * @param output PrintStream object for generating our debug logs
   */
  public final static void setOutput(final PrintStream output)
  {
    // Takes effect at once, whether or not logging is disabled.
    out = output;
  }

  /**
   * Define an arbitrary block of code to execute accomplish
   * whatever we want.
   */
  public static interface Task
  {
    public void execute();
  }

  /**
   * Assert a statement and cause an exception if the
   * assertion fails.
   */
  public final static void assertOrPrint(final boolean value, final String output)
  {
    assertAndRun(
      value,
      new Task() {
        @Override
        public void execute()
        {
          // The message is printed before the failure so the failure has context on the current
          // stream.
          out.println(output);
          // Dereferencing a null reference throws NullPointerException. That exception is what
          // stops the caller on a failed assertion.
          String a = null;
          a.getBytes();
        }
      }
    );
  }

  /**
   * Assert a statement was true and cause an exception if the
   * assertion fails.
   */
  public final static void assertCondition(final boolean value)
  {
    assertOrPrint(value, "Assertion failure.");
  }

  /**
   * Assert a statement was true and run a task if the
   * assertion fails.
   */
  public final static void assertAndRun(final boolean value, final Task task)
  {
    // While disabled, assertions are not checked at all and the task never runs.
    if (disabled) {
      return;
    }

    if (!value) {
      task.execute();
    }
  }

  /**
   * This is a "non-print" PrintStream. It is designed to
   * disregard all output passed to it. It is typically
   * used to consolidate logic around logs. Rather than
   * having to check for null, and if it isn't, then
   * take some action, we can write
   * log.println("stuff"), and if we've disabled our log
   * the output goes to a NullPrintStream.
   */
  public static class NullPrintStream extends PrintStream
  {
    /**
     * Construct a wasted java.io.PrintStream object.
     */
    public NullPrintStream()
    {
      // PrintStream needs an underlying stream to be built. The overrides below discard their data
      // instead of passing it on.
      super(System.out);
    }

    /**
     * Check error.
     */
    @Override
    public boolean checkError()
    {
      // Always reports no error, since the overrides never write anything.
      return false;
    }
    /**
     * Close this PrintStream object.
     */
    @Override
    public void close()
    {
      // Do nothing.
    }

    /**
     * Flush this PrintStream object.
     */
    @Override
    public void flush()
    {
      // Do nothing.
    }

    /**
     * Print a float value.
     * @param value float value to print.
     */
    @Override
    public void print(float value)
    {
      // Do nothing.
    }

    /**
     * Print a long value.
     * @param value long value to print.
     */
    @Override
    public void print(long value)
    {
      // Do nothing.
    }

    /**
     * Print an int value.
     * @param value int value to print.
     */
    @Override
    public void print(int value)
    {
      // Do nothing.
    }

    /**
     * Print a double value.
     * @param value double value to print.
     */
    @Override
    public void print(double value)
    {
      // Do nothing.
    }

    /**
     * Print an Object.
     * @param value Object to print.
     */
    @Override
    public void print(Object value)
    {
      // Do nothing.
    }

    /**
     * Print a String value.
     * @param value String value to print.
     */
    @Override
    public void print(String value)
    {
      // Do nothing.
    }

    /**
     * Print a char array.
     * @param value char array to print.
     */
    @Override
    public void print(char [] value)
    {
      // Do nothing.
    }

    /**
     * Print a boolean value.
     * @param value boolean value to print.
     */
    @Override
    public void print(boolean value)
    {
      // Do nothing.
    }

    /**
     * Print a char value.
     * @param value char value to print.
     */
    @Override
    public void print(char value)
    {
      // Do nothing.
    }

    /**
     * Print a float value followed by a newline.
     * @param value float value to print.
     */
    @Override
    public void println(float value)
    {
      // Do nothing.
    }

    /**
     * Print a long value followed by a newline.
     * @param value long value to print.
     */
    @Override
    public void println(long value)
    {
      // Do nothing.
    }

    /**
     * Print an int value followed by a newline.
     * @param value int value to print.
     */
    @Override
    public void println(int value)
    {
      // Do nothing.
    }

    /**
     * Print a double value followed by a newline.
     * @param value double value to print.
     */
    @Override
    public void println(double value)
    {
      // Do nothing.
    }

    /**
     * Print an Object followed by a newline.
     * @param value Object to print.
     */
    @Override
    public void println(Object value)
    {
      // Do nothing.
    }

    /**
     * Print a String value followed by a newline.
     * @param value String value to print.
     */
    @Override
    public void println(String value)
    {
      // Do nothing.
    }

    /**
     * Print a char array followed by a newline.
     * @param value char array to print.
     */
    @Override
    public void println(char [] value)
    {
      // Do nothing.
    }

    /**
     * Print a char value followed by a newline.
     * @param value char value to print.
     */
    @Override
    public void println(char value)
    {
      // Do nothing.
    }

    /**
     * Print a newline.
     */
    @Override
    public void println()
    {
      // Do nothing.
    }

    /**
     * Print a boolean value followed by a newline.
     * @param value boolean value to print.
     */
    @Override
    public void println(boolean value)
    {
      // Do nothing.
    }

    /**
     * Write a String value to the destination.
     * @param value String value to print.
     * @param offset offset to start writing at.
     * @param length length to write.
     */
    public void write(String value, int offset, int length)
    {
      // Do nothing.
    }

    /**
     * Write a String value to the destination.
     * @param value String to print.
     */
    public void write(String value)
    {
      // Do nothing.
    }

    /**
     * Write a char array to the destination.
     * @param value char array to print.
     */
    public void write(char [] value)
    {
      // Do nothing.
    }

    /**
     * Write the int to the destination
     * @param value int value to output.
     */
    @Override
    public void write(int value)
    {
      // Do nothing.
    }

    /**
     * Write a char array to the destination.
     * @param value char array to print.
     * @param offset offset to start writing at.
     * @param length length to write.
     */
    public void write(char [] value, int offset, int length)
    {
      // Do nothing.
    }
  }
}
