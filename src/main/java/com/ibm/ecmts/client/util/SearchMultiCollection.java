/*
 * Runs a timed load test of text search queries against one or many collections. runTestPlan
 * connects the shared TextSearchServer tss, loads every CSV plan row into testPlanLines, then
 * calls runTest once per row. runTest starts that row's SearchThread workers and waits for them to
 * finish. Each worker builds one Query, runs it once untimed, then times repeat executions and
 * adds each duration to totalTime. numOpenThreads counts live workers; runTest polls it until
 * zero, then writes one average-time row to the output CSV and resets totalTime before the next
 * row. tss must be set before any worker starts.
 */
package com.ibm.ecmts.client.util;

import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.Query;
import com.ibm.ecmts.client.api.TextSearchServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a test program that executes queries for one or many collections.
 * 
 * The program takes 5 parameters:
 * 1. host
 * 2. port
 * 3. key
 * 4. test plan CSV file name
 * 5. output CSV file name
 * 
 * Each test plan CSV file line contains the following CSV data:
 * 1. collectionName
 * 2. numOfCollections (0 means only the collection specified in collectionName)
 * 3. numThreads
 * 4. repeat
 * 5. queryStr
 * 6. queryLanguage
 * 7. isSortedByScore
 * 8. isScoreWanted
 * 9. resultlimit
 * 10. returnSummary
 */
public class SearchMultiCollection {
	/**
	 * Raised in each SearchThread constructor and lowered in its finally block; runTest waits
	 * while it is above zero.
	 */
	static AtomicInteger numOpenThreads = new AtomicInteger(0);
	/**
	 * Sum of timed query durations in ms for the current plan row; workers add to it only inside
	 * synchronized(SearchMultiCollection.class), and runTest resets it to 0 after each row.
	 */
	static long totalTime = 0L;
	static List<TestPlanLine> testPlanLines = new ArrayList<TestPlanLine>();
	static TextSearchServer tss;

	/**
	 * Worker for one plan row; threadId picks the collection suffix and labels each output line.
	 */
	private class SearchThread extends Thread {
		int threadId;
		TestPlanLine testPlanLine;

		SearchThread(int threadId, TestPlanLine testPlanLine) {
			this.threadId = threadId;
			this.testPlanLine = testPlanLine;

			// Counted at construction, before start(), so runTest's wait loop already sees this
			// worker even if its run method has not begun yet.
			numOpenThreads.incrementAndGet();
		}

		@Override
		public void run() {
			try {
				String realCollectionName;
				if (testPlanLine.numOfCollections > 0) {
					// With collectionName "c" and numOfCollections 3, threads 0, 1, 2 and 3 query
					// c_0, c_1, c_2 and c_0, spreading threads round-robin over the suffixed
					// collections.
					realCollectionName = testPlanLine.collectionName + "_" + (threadId % testPlanLine.numOfCollections);
				} else {
					realCollectionName = testPlanLine.collectionName;
				}
				System.out.println("Real collection name: " + realCollectionName);

				CollectionConfiguration collectionConf = new CollectionConfiguration(realCollectionName);

				Query q = tss.getQueryInstance(collectionConf, testPlanLine.queryLanguage, testPlanLine.queryStr);

				if (testPlanLine.isScoreWanted) {
					q.setScoreWanted(true);
				} else {
					q.setScoreWanted(false);
				}

				if (testPlanLine.isSortedByScore) {
					// Sort results by score
					q.setSortbyScore(testPlanLine.resultlimit, 1);
				} else {
					// Receive non-sorted results
					q.setUnsorted(testPlanLine.resultlimit);
				}

				if (testPlanLine.returnSummary) {
					// Return summary along with results
					q.setReturnSummary(true);
				}

				// Dummy execute (not included in the timing)
				q.execute();

				// Each pass times one whole execute call in wall-clock milliseconds, so the
				// measured time covers everything that call does.
				for (int i = 0; i < testPlanLine.repeat; i++) {
					long start = System.currentTimeMillis();
					List ret = q.execute();
					long end = System.currentTimeMillis();
					long time = end - start;

					// Several workers add at the same time; the class lock keeps one thread's +=
					// from overwriting another's update.
					synchronized (SearchMultiCollection.class) {
						totalTime += time;
					}

					System.out.println("t " + threadId + " - q " + i + " - Query returned " + ret.size() + " results and took " + time + " ms");
				}
			} catch (GeneralClientException e) {
				e.printStackTrace();
			} finally {
				// In finally so the count drops even when the query throws; otherwise runTest
				// would keep waiting.
				numOpenThreads.decrementAndGet();
				System.out.println("Thread " + threadId + " exiting...");
			}
		}
	}

	void runTestPlan(String[] args) {
		// Fewer than five arguments prints usage and exits with status 1; extra arguments are
		// ignored.
		if (args.length < 5) {
			System.out.println("Usage: <host> <port> <key> <test plan csv file> <output csv file>");
			System.exit(1);
		}

		String host = args[0];
		int port = Integer.parseInt(args[1]);
		String authenticationToken = args[2];
		String testPlanCsvFile = args[3];
		String outputCsvFile = args[4];

		System.out.println("Host: " + host);
		System.out.println("Port: " + port);
		System.out.println("Authentication token (key): ****");
		System.out.println("Test Plan CSV file: " + testPlanCsvFile);
		System.out.println("Output CSV file: " + outputCsvFile);

		try {
			// Stored in the static field because workers read the server from there rather than
			// receiving it.
			SearchMultiCollection.tss = new TextSearchServer(host, port, "en", authenticationToken);

			// The whole plan is parsed before the output file is opened, so a plan that fails to
			// parse leaves no output file.
			initTestPlan(testPlanCsvFile);

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputCsvFile), "UTF-8"));
			bw.write("COLLECTION,THREADS,QUERIES(TOTAL),AVERAGE TIME FOR QUERY");
			bw.newLine();

			// Rows run strictly one after another, because runTest returns only after all of a
			// row's workers have finished.
			for (int i = 0; i < testPlanLines.size(); i++) {
				runTest(testPlanLines.get(i), bw);
			}

			bw.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every line, including the first, is parsed as data, so the plan file must have no header
	 * row.
	 */
	private void initTestPlan(String testPlanCsvFile) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(testPlanCsvFile), "UTF-8"));

		String testPlanLine;
		while ((testPlanLine = br.readLine()) != null) {
			// StringTokenizer splits on every comma and skips empty fields, so the query text
			// cannot contain a comma, an empty column shifts later values left, and a line with
			// fewer than ten fields throws NoSuchElementException.
			StringTokenizer st = new StringTokenizer(testPlanLine, ",");
			TestPlanLine testPlanLineObj = new TestPlanLine();
			testPlanLineObj.collectionName = st.nextToken();
			testPlanLineObj.numOfCollections = Integer.parseInt(st.nextToken());
			testPlanLineObj.numThreads = Integer.parseInt(st.nextToken());
			testPlanLineObj.repeat = Integer.parseInt(st.nextToken());
			testPlanLineObj.queryStr = st.nextToken();
			testPlanLineObj.queryLanguage = st.nextToken();
			// Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or
			// any other text reads as false.
			testPlanLineObj.isSortedByScore = Boolean.parseBoolean(st.nextToken());
			testPlanLineObj.isScoreWanted = Boolean.parseBoolean(st.nextToken());
			testPlanLineObj.resultlimit = Integer.parseInt(st.nextToken());
			testPlanLineObj.returnSummary = Boolean.parseBoolean(st.nextToken());

			testPlanLines.add(testPlanLineObj);
		}

		br.close();
	}
	
	private void runTest(TestPlanLine testPlanLine, BufferedWriter outputCsvFileWriter) throws IOException {
		System.out.println("---------------------------------------------------------------------------");
		System.out.println("Collection name: "	+ testPlanLine.collectionName);
		System.out.println("Number of collections: " + testPlanLine.numOfCollections);
		System.out.println("Query: " + testPlanLine.queryStr);
		System.out.println("Number of times to execute query per thread: " + testPlanLine.repeat);
		System.out.println("Number of threads: " + testPlanLine.numThreads);
		System.out.println("Query language: " + testPlanLine.queryLanguage);
		System.out.println("Score wanted: " + testPlanLine.isScoreWanted);
		System.out.println("Sorted by score: " + testPlanLine.isSortedByScore);
		System.out.println("Result limit (results per page): " + testPlanLine.resultlimit);
		System.out.println("Return summary: " + testPlanLine.returnSummary);
		
		SearchThread[] threads = new SearchThread[testPlanLine.numThreads];

		for (int i = 0; i < testPlanLine.numThreads; i++) {
			threads[i] = new SearchThread(i, testPlanLine);
			threads[i].start();
		}

		// Polls once a second until every worker of this row has decremented the counter; the
		// thread objects themselves are never joined.
		while (numOpenThreads.get() > 0) {
			System.out.println("Waiting... Number of open threads=" + numOpenThreads);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		System.out.println("End test");
		// Example: 4 threads with repeat 5 give 20 queries; with a totalTime of 1010 ms, avgTime
		// is 50 ms because integer division drops the remainder.
		int numOfQueries = testPlanLine.numThreads * testPlanLine.repeat;
		System.out.println("Number of queries: " + numOfQueries);

		long avgTime = totalTime / numOfQueries;

		System.out.println("Average time for all queries: " + avgTime);
		System.out.println("---------------------------------------------------------------------------");

		// Writes collectionName as it appears in the plan, not the suffixed names the workers
		// actually queried.
		outputCsvFileWriter.write(testPlanLine.collectionName + "," + testPlanLine.numThreads + ","	+ numOfQueries + "," + avgTime);
		outputCsvFileWriter.newLine();

		// Reset so the next row's average counts only that row's own queries.
		totalTime = 0L;
	}

	public static void main(String[] args) {
		SearchMultiCollection testRunner = new SearchMultiCollection();
		testRunner.runTestPlan(args);
	}

	/**
	 * One parsed plan row; initTestPlan fills the fields in CSV column order.
	 */
	private class TestPlanLine {
		String collectionName;
		int numOfCollections;
		int numThreads;
		int repeat;
		String queryStr;
		String queryLanguage;
		boolean isSortedByScore;
		boolean isScoreWanted;
		int resultlimit;
		boolean returnSummary;
	}
}
