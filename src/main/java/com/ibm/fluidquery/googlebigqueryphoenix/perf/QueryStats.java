/*
 * Collects the measurements of one benchmarked query run and renders them in two forms: a
 * tab-aligned text report written to a PrintStream, and a single CSV line whose columns line up
 * with csvHeader. Callers fill the fields through setters as the run proceeds. They also add
 * per-thread REST event counts and free-form extra lines, then call printReport or toCsvRow once
 * the values are in place. Boxed Integer and Double fields stay null until set. The report skips
 * several of those lines, while the CSV writes the text null in their place. No method is
 * synchronized.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.perf;

import java.io.PrintStream;
import java.util.ArrayList;

public class QueryStats {

  private static String footprint = "$Revision: #3 $";
  
  /**
   * Shown only as the "N> sql" prefix of the report; the CSV row leaves it out.
   */
  int queryIndex;
  String driverName = null;
  String driverVersion = null;
  String sql;
  String comment;
  String connectionOptions;
  String startTime;
  /**
   * The report prints delay with an ms suffix; the CSV row includes iterations and rowCount but
   * not delay.
   */
  int iterations, delay, rowCount;
  /**
   * Each of these is printed in the report with an s suffix, so callers store them as seconds.
   */
  double connectionTime, elapsedTime, firstResponseTime, mainThreadCpuTime;
  /**
   * A non-null parse time gates both the parse and fetch-ahead report lines, so fetch-ahead prints
   * as null if only the parse time was set.
   */
  Double parseThreadCpuTime = null;
  Double fetchAheadCpuTime = null;
  /**
   * Both counts are only stored; neither the report nor the CSV row prints them.
   */
  int threadCount;
  int restEventCount;
  long memoryHighWaterMark;
  /**
   * A non-null total gates the block of four service lines in the report; the CSV always writes
   * all four.
   */
  Integer totalServiceRequests = null;
  Integer cachedServiceResponses = null;
  Double avgServiceResponse = null;
  Integer totalPayloadBytes = null;
  /**
   * Printed in the report on every call, as null when never set, and absent from the CSV row.
   */
  Integer noRowsRestRequests = null;
  Integer totalWebRequests = null;
  Integer fetchRequests = null;
  Integer orderbyRequests = null;
  Integer skipRequests = null;
  Integer limitRequests = null;
  String finishTime;
  
  /**
   * One entry per addRestEvent call, printed in insertion order; the CSV row does not include
   * them.
   */
  ArrayList<RestEvent> restEvents = new ArrayList<RestEvent>();

  /**
   * Written verbatim, one per line, just before the Finish line of the report.
   */
  ArrayList<String> extraLines = new ArrayList<String>();

  public void addExtraLine(String s) {
    extraLines.add(s);
  }

  public void setQueryIndex(int i) {
    queryIndex = i;
  }

  public int getQueryIndex() {
    return queryIndex;
  }

  public Integer getTotalWebRequests() {
    return totalWebRequests;
  }

  public void setTotalWebRequests(Integer totalWebRequests) {
    this.totalWebRequests = totalWebRequests;
  }
  
  public Integer getFetchRequests() {
    return fetchRequests;
  }

  public void setFetchRequests(Integer i) {
    this.fetchRequests = i;
  }
  
  public Integer getOrderbyRequests() {
    return orderbyRequests;
  }

  public void setOrderbyRequests(Integer i) {
    this.orderbyRequests = i;
  }
  
  public Integer getSkipRequests() {
    return skipRequests;
  }

  public void setSkipRequests(Integer i) {
    this.skipRequests = i;
  }
  
  public Integer getLimitRequests() {
    return limitRequests;
  }

  public void setLimitRequests(Integer i) {
    this.limitRequests = i;
  }
  
  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String s) {
    this.driverName = s;
  }

  public String getDriverVersion() {
    return driverVersion;
  }

  public void setDriverVersion(String s) {
    this.driverVersion = s;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String s) {
    this.sql = s;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String s) {
    this.comment = s;
  }

  public String getConnectionOptions() {
    return connectionOptions;
  }

  public void setConnectionOptions(String s) {
    this.connectionOptions = s;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String s) {
    this.startTime = s;
  }

  public int getIterations() {
    return iterations;
  }

  public void setIterations(int i) {
    iterations = i;
  }

  public int getRowCount() {
    return rowCount;
  }

  public void setRowCount(int i) {
    rowCount = i;
  }

  public double getConnectionTime() {
    return connectionTime;
  }

  public void setConnectionTime(double d) {
    connectionTime = d;
  }

  public double getElapsedTime() {
    return elapsedTime;
  }

  public void setElapsedTime(double d) {
    elapsedTime = d;
  }

  public double getFirstResponseTime() {
    return firstResponseTime;
  }

  public void setFirstResponseTime(double d) {
    firstResponseTime = d;
  }

  public double getMainThreadCpuTime() {
    return mainThreadCpuTime;
  }

  public void setMainThreadCpuTime(double d) {
    mainThreadCpuTime = d;
  }

  public Double getParseThreadCpuTime() {
    return parseThreadCpuTime;
  }

  /**
   * The primitive overload always stores a non-null value; clearing back to null needs the Double
   * overload.
   */
  public void setParseThreadCpuTime(double d) {
    parseThreadCpuTime = d;
  }

  public Double getFetchAheadCpuTime() {
    return fetchAheadCpuTime;
  }

  public void setFetchAheadCpuTime(double d) {
    fetchAheadCpuTime = d;
  }

  public int getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(int i) {
    threadCount = i;
  }

  public int getRestEventCount() {
    return restEventCount;
  }

  public void setRestEventCount(int i) {
    restEventCount = i;
  }

  public long getMemoryHighWaterMark() {
    return memoryHighWaterMark;
  }

  public void setMemoryHighWaterMark(long l) {
    memoryHighWaterMark = l;
  }

  public String getFinishTime() {
    return finishTime;
  }

  public void setFinishTime(String s) {
    finishTime = s;
  }
  
  public void setDelay(int i) {
    delay = i;
  }
  
  public Integer getTotalServiceRequests() {
    return totalServiceRequests;
  }
  
  public void setTotalServiceRequests(Integer i) {
    totalServiceRequests = i;
  }
  
  public Integer getCachedServiceResponses() {
    return cachedServiceResponses;
  }
  
  public void setCachedServiceResponses(Integer i) {
    cachedServiceResponses = i;
  }
  
  public Double getAvgServiceResponse() {
    return avgServiceResponse;
  }
  
  public void setAvgServiceResponse(Double d) {
    avgServiceResponse = d;
  }
  
  public Integer getTotalPayloadBytes() {
    return totalPayloadBytes;
  }
  
  public void setTotalPayloadBytes(Integer i) {
    totalPayloadBytes = i;
  }
  
  public Integer getNoRowsRestRequests() {
    return noRowsRestRequests;
  }
  
  public void setNoRowsRestRequests(Integer i) {
    noRowsRestRequests = i;
  }
  
  public Integer getDelay() {
    return delay;
  }

  /**
   * A literal null argument resolves to this overload, because only the boxed parameter accepts
   * it.
   */
  public void setParseThreadCpuTime(Double parseThreadCpuTime) {
    this.parseThreadCpuTime = parseThreadCpuTime;
  }

  public void setFetchAheadCpuTime(Double fetchAheadCpuTime) {
    this.fetchAheadCpuTime = fetchAheadCpuTime;
  }

  /**
   * Fixed-order report; labels are padded with tabs so the values form a column, and dumpMemory
   * adds the memory line.
   */
  public void printReport(PrintStream out, boolean dumpMemory) {

    // Two blank lines separate reports, then for example index 3 gives "3> " followed by the SQL
    // text.
    out.println("\n\n" + getQueryIndex() + "> " + sql);

    if (getComment() != null) {
      out.println("Comment:\t\t\t\t\t" + getComment());
    }

    out.println("Start:\t\t\t\t\t\t" + getStartTime());
    out.println("Connection Options:\t\t\t\t" + getConnectionOptions());
    out.println("Iterations:\t\t\t\t\t" + getIterations());

    if (getDelay() != null) {
      out.println("Delay:\t\t\t\t\t\t" + getDelay() + "ms");
    }

    out.println("Row count:\t\t\t\t\t" + getRowCount());
    // Concatenating the char appends a bare s, so an elapsed time of 1.5 prints as "1.5s".
    out.println("Initialize Connection time:\t\t\t" + getConnectionTime() + 's');
    out.println("Total Execution time:\t\t\t\t" + getElapsedTime() + 's');
    out.println("First Row Time:\t\t\t\t\t" + getFirstResponseTime() + 's');
    out.println("Main thread CPU time:\t\t\t\t" + getMainThreadCpuTime() + 's');
 
    if (getParseThreadCpuTime() != null) {
      out.println("Parse thread CPU time:\t\t\t\t" + getParseThreadCpuTime() + 's');
      out.println("Fetch Ahead thread(s) CPU time:\t\t\t" + getFetchAheadCpuTime() + 's');
    }

    if (getTotalServiceRequests() != null) {
      out.println("Total service requests:\t\t\t\t" + getTotalServiceRequests());
      out.println("Cached service responses:\t\t\t" + cachedServiceResponses);
      out.println("Average service response:\t\t\t" + getAvgServiceResponse() + 's');
      out.println("Total Payload Bytes:\t\t\t\t" + getTotalPayloadBytes());
    }

    for (RestEvent evt : restEvents) {
      // "cached   " is padded to nine characters, the length of "retrieved", so the counts stay
      // aligned across both kinds of event.
      out.println(String.format("Thread %s REST events (%s):\t%s", evt.getThreadName(), evt.isCached() ? "cached   " : "retrieved", evt.getEventCount()));
    }

    out.println(String.format("REST service requests returning no rows:\t%s", getNoRowsRestRequests()));
    out.println("Total web service requests:\t\t\t" + getTotalWebRequests());
    out.println("Total web service fetch requests:\t\t" + getFetchRequests());
    
    // Each of the orderby, skip and limit lines appears only when its count was set.
    if (getOrderbyRequests() != null) {
      out.println("Total web service orderby requests:\t\t" + getOrderbyRequests());
    }
    if (getSkipRequests() != null) {
      out.println("Total web service skip requests:\t\t" + getSkipRequests());
    }
    if (getLimitRequests() != null) {
      out.println("Total web service limit requests:\t\t" + getLimitRequests());
    }
    
    if (dumpMemory) {
      out.println("Memory High Water Mark:\t\t\t\t" + getMemoryHighWaterMark());
    }
    
    for (String extra : extraLines) {
      out.println(extra);
    }
    
    out.println("Finish:\t\t\t\t\t\t" + getFinishTime());
  }

  /**
   * Builds the 25 columns in the same order as csvHeader, so adding or moving a column means
   * changing both methods. Null boxed values append as the text null. Only the SQL and comment are
   * wrapped in double quotes.
   */
  public String toCsvRow() {

    StringBuilder s = new StringBuilder();
    
    s.append(getDriverName()).append(',');
    s.append(getDriverVersion()).append(',');
    s.append('"').append(getSql()).append('"').append(',');
    s.append('"').append(getComment()).append('"').append(',');
    s.append(getStartTime()).append(',');
    s.append(getConnectionOptions()).append(',');
    s.append(getIterations()).append(',');
    s.append(getRowCount()).append(',');
    s.append(getConnectionTime()).append(',');
    s.append(getElapsedTime()).append(',');
    s.append(getFirstResponseTime()).append(',');
    s.append(getMainThreadCpuTime()).append(',');
    s.append(getParseThreadCpuTime()).append(',');
    s.append(getFetchAheadCpuTime()).append(',');
    s.append(getMemoryHighWaterMark()).append(',');
    s.append(getTotalServiceRequests()).append(',');
    s.append(getCachedServiceResponses()).append(',');
    s.append(getAvgServiceResponse()).append(',');
    s.append(getTotalPayloadBytes()).append(',');
    s.append(getTotalWebRequests()).append(',');
    s.append(getFetchRequests()).append(',');
    s.append(getOrderbyRequests()).append(',');
    s.append(getSkipRequests()).append(',');
    s.append(getLimitRequests()).append(',');
    s.append(getFinishTime());

    return s.toString();
  }

  /**
   * Static, so a header can be written before any stats exist. Names are positional labels, not
   * field names: TotalRestEvents holds totalServiceRequests and WsCallCount holds
   * totalWebRequests.
   */
  public static String csvHeader() {
    
    StringBuilder s = new StringBuilder();
    
    s.append("DriverName").append(',');
    s.append("DriverVersion").append(',');
    s.append("Sql").append(',');
    s.append("Comment").append(',');
    s.append("StartTime").append(',');
    s.append("Options").append(',');
    s.append("Iterations").append(',');
    s.append("RowCoun").append(',');
    s.append("ConnectionTime").append(',');
    s.append("ElapsedTime").append(',');
    s.append("FirstResponseTime").append(',');
    s.append("MainThreadCPUTime").append(',');
    s.append("ParseThreadCPUTime").append(',');
    s.append("FetchAheadCPUTime").append(',');
    s.append("MemoryHighWaterMark").append(',');
    s.append("TotalRestEvents").append(',');
    s.append("CachedCount").append(',');
    s.append("AvgResponse").append(',');
    s.append("TotalPayloadBytes").append(',');
    s.append("WsCallCount").append(',');
    s.append("WsFetchCount").append(',');
    s.append("WsOrderbyCount").append(',');
    s.append("WsSkipCount").append(',');
    s.append("WsLimitCount").append(',');
    s.append("FinishTime");

    return s.toString();
  }

  /**
   * Duplicate thread names are not merged; each call adds a separate report line.
   */
  public void addRestEvent(String threadName, boolean isCached, int eventCount) {
    restEvents.add(new RestEvent(threadName, isCached, eventCount));
  }

  /**
   * Non-static inner class, so every instance keeps a reference to its enclosing QueryStats; its
   * fields are set only by the constructor.
   */
  private class RestEvent {

    String threadName;
    boolean cached;
    int eventCount;

    public String getThreadName() {
      return threadName;
    }

    public boolean isCached() {
      return cached;
    }

    public int getEventCount() {
      return eventCount;
    }

    RestEvent(String threadName, boolean isCached, int eventCount) {
      this.threadName = threadName;
      this.cached = isCached;
      this.eventCount = eventCount;
    }
  }
}
