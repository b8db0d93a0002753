/*
 * Command-line search client that turns its arguments into static settings, connects to a text
 * search server, and runs either one query string or every line of a UTF-8 query file, printing
 * result counts, timings and hits. main creates an instance and calls runTest, which first calls
 * parseArguments, then stores the server and collection handles in static fields that every
 * SearchThread reads. Each thread builds a Query from the static options, executes it repeat times
 * as either an estimate or a full search, and prints under a lock held on the outer instance.
 * runTest waits by polling an atomic count of open threads once a second until it reaches zero.
 */
package com.ibm.ecmts.client.util;

import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.Query;
import com.ibm.ecmts.client.api.SearchResult;
import com.ibm.ecmts.client.api.SelectivityResult;
import com.ibm.ecmts.client.api.TextSearchServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executes a search query and prints the results
 * (Repeatedly, if asked for)
 */
public class SearchCollection {

	/**
	 * -v sets all three print flags to true, and -f, -e and -t set them one at a time; printScore
	 * also decides whether scores are requested from the server.
	 */
	static boolean printFound = true;
	static boolean printScore = true;
	static boolean printTime = true;
	static boolean verbose = false;
	
	static String host = "localhost";
	/**
	 * A value of 0 means no port was given, and parseArguments treats it as a missing mandatory
	 * parameter.
	 */
	static int port = 0;
	static String authToken;
	static String collectionId;
	/**
	 * This is the result limit passed, together with pageNumber, to setSortbyScore or setUnsorted;
	 * both -b and -sortByScore write it, so the later option on the command line wins.
	 */
	static int bounded = 0;
	static int pageNumber = 1;
	/**
	 * Passed to getQueryInstance; it stays the empty string when -l is absent.
	 */
	static String language = "";
	static String locale = "en";
	static int repeat = 1;
	static int numThreads = 1;
	/**
	 * Incremented in the SearchThread constructor before start() and decremented in run's finally
	 * block, so the count is already positive when runTest begins polling and the wait loop cannot
	 * end before the threads have run.
	 */
	static AtomicInteger numOpenThreads = new AtomicInteger(0);
	static boolean selectivity = false;
	static boolean noSynonym = false;
	static boolean noPrintResults = false;
	/**
	 * Holds the UTF-8 bytes of the -sc argument; when set, every full search is restricted to this
	 * single document id through setDocIds.
	 */
	static byte [] scalarURI = null;
	/**
	 * When both are set, run uses queryStr and ignores queriesFile.
	 */
	static String queryStr;
	static String queriesFile;
	
	/**
	 * Each of these three properties is either the string "true" or "false", set only by its
	 * option, and is passed to setQueryProperty only when non-null.
	 */
	static String useQueryCache = null; // If it is null, then the default value is true.
	static String enableConcurrentSearchOptimization = null;
	static String avoidIndexRefreshInterval = null;


	static boolean sortedByScore = false;
	static boolean summary = false;
	static boolean highlighting = false;
	/**
	 * Stays -1 unless a size follows -hi, and is sent to the query only when highlighting is on.
	 */
	static int highlightFragmentSize = -1;

	
	
	/**
	 * SearchThread is an inner class, so all threads lock this one outer instance's object, and
	 * each thread's header, counts and result list are printed as an unbroken block.
	 */
	private Object sync = new Integer(0);
	
	static CollectionConfiguration collectionConf;
	static TextSearchServer tss;
	
	/**
	 * Sum of the elapsed milliseconds of every execute or estimate call across all threads, later
	 * divided by numThreads*repeat for the verbose average.
	 */
	static long totalTime = 0;

	/**
	 * Runs queries on the collection in threads and prints out results. 
	 */
	private class SearchThread extends Thread {
		int threadId = 0;
		
		/**
		 * Counting the thread here, rather than in run, is what keeps the count above zero between
		 * start() and the moment the thread is scheduled.
		 */
		SearchThread(int threadId) {
			this.threadId = threadId;
			numOpenThreads.incrementAndGet();
		}
		
		public void run() {
			try {
				if (queryStr != null) {
					runQuery(queryStr);
				} else {

					BufferedReader br = null;
					try {
						// Each thread opens its own reader, so every thread runs every line of the
						// file.
						br = new BufferedReader(new InputStreamReader(new FileInputStream(queriesFile), "UTF-8"));
						String query;

						// Every line, including a blank one, is sent to runQuery as a separate
						// query.
						while ((query = br.readLine()) != null) {					
							runQuery(query);
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// System.exit ends the whole JVM, so a missing or unreadable file stops
						// all threads, not just this one.
						System.exit(1);
					} catch (IOException e) {
						e.printStackTrace();
						System.exit(1);
					}
				}
			} finally {
				// Runs on normal return and on unchecked exceptions, so the polling loop in
				// runTest still ends when a thread fails.
				numOpenThreads.decrementAndGet();
				if (verbose) {
					System.out.println("Thread " + threadId + " exiting...");
				}
			}
		}
		
		private void runQuery(String query) {
			try {
				if (verbose) {
					System.out.println("Query: " + query);
				}
				// One Query is built per query text and reused for all repeat executions of it.
				Query q = tss.getQueryInstance(collectionConf, language, query);

				//Set query properties
				if (useQueryCache != null) {
					q.setQueryProperty("UseQueryCache", useQueryCache);
				}
				if (enableConcurrentSearchOptimization != null) {
					q.setQueryProperty("EnableConcurrentSearchOptimization", enableConcurrentSearchOptimization);
				}
				if (avoidIndexRefreshInterval != null) {
					q.setQueryProperty("avoidIndexRefreshInterval", avoidIndexRefreshInterval);
				}
				if (printScore) {
				    q.setScoreWanted(true);
				}
				else {
					q.setScoreWanted(false);
				}
				// With -sortByScore, results are requested sorted by score; otherwise they are
				// unsorted, using the same bounded and pageNumber values.
				if (sortedByScore) {
					q.setSortbyScore(bounded, pageNumber);
				} else {
					q.setUnsorted(bounded, pageNumber);
				}
				
				q.setUseSynonym( ! noSynonym );
				if (summary) {
					q.setReturnSummary(true);
				}
				if (highlighting) {
					q.setReturnHighlight(true);
					q.setHighlightFragmentSize(highlightFragmentSize);
				}
				
				// The timing brackets only the execute or estimate call, so the time spent
				// printing results is not counted.
				for (int i=0; i<repeat; i++) {
					long start = System.currentTimeMillis();
					if (selectivity) {
						SelectivityResult selectivityResult = q.executeEstimate(10000);
						long end = System.currentTimeMillis();
						long time = end-start;
						totalTime += time;
						// totalTime is updated before the lock is taken; only the printing is
						// serialized.
						synchronized (sync) {
							// The thread and repeat header is printed only with several threads,
							// when blocks from different threads can interleave.
							if (numThreads > 1) {
								System.out.println("Thread " + threadId + " - repeat " + i);
							}
							if (printFound) {
								System.out.println("Query returned estimate of " + selectivityResult.getExpectedNumberOfResults() + " results. ");
							}
							if (printTime) {
								System.out.println("Query took " + time + " ms.");
							}
						}
					} else { // Get search results
						// The doc-id list is rebuilt and set again on each repeat, each time
						// holding the single scalarURI entry.
						if (scalarURI!=null) {
							ArrayList <byte []> docIds = new ArrayList<byte []> ();
							docIds.add(scalarURI);
							q.setDocIds(docIds);
						}
						List<SearchResult> results = q.execute();
						long end = System.currentTimeMillis();
						long time = end-start;
						totalTime += time;
						synchronized (sync) {
							if (numThreads > 1) {
								System.out.println("Thread " + threadId + " - repeat " + i);
							}
							if (printFound) {
								System.out.println("Query returned " + results.size() +" results. ");
							}
							if (printTime) {
								System.out.println("Query took " + time + " ms.");
							}

							if (!noPrintResults) {
								int r = 1;
								for (SearchResult result : results) {
									// Document ids arrive as bytes and are decoded as UTF-8, which
									// is also why UnsupportedEncodingException is caught below.
									System.out.print(r + ") " +  new String(result.getDocId(), "UTF-8"));
									if (printScore) {
										System.out.print(" (" + result.getScore() + ")");
									}
									System.out.println();
									if (summary) {
										System.out.println("Summary: " + result.getSummary());
									}
									if(highlighting) {
										if (result.getHighlightObject() != null) {
											System.out.println("Highlighting: " + result.getHighlightObject().getHighlightedTextFragment());
										}else {
											// A result with no highlight object prints the text
											// "Highlighting: null", keeping one highlighting line
											// per result.
											System.out.println("Highlighting: " + null);
										}
									}
									r++;
								}
							}
						}
					}
				}
			} catch (GeneralClientException e) {
				// A client error ends runQuery for this query, skipping its remaining repeats, but
				// the thread goes on to the next line of the query file.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Runs test.
	 */
	void runTest(String [] args) {
		// parseArguments may end the JVM through printUsage before any connection is attempted.
		parseArguments(args);

		try {
			tss = new TextSearchServer (host, port, locale, authToken);
			collectionConf = new CollectionConfiguration(collectionId);

			if (verbose) {
				System.out.println("Host: " + host);
				System.out.println("Port: " + port);
				// The token is masked; only whether one was given is printed.
				System.out.println("Authentication token (key): " + (authToken != null ? "********" : null));
				System.out.println("Collection ID: " + collectionId);
				if (queryStr != null) {
					System.out.println("Query: " + queryStr);
				} else {
					System.out.println("Queries File: " + queriesFile);
				}
				System.out.println("Number of times to execute query per thread: " + repeat);
				System.out.println("Number of threads: " + numThreads);
				System.out.println("Query language: " + language);
				System.out.println("Score wanted: " + printScore); 
				System.out.println("Sorted by score: " + sortedByScore);
				System.out.println("Result limit (results per page): " + bounded); 
				System.out.println("Page number: " + pageNumber);
				System.out.println("Return summary: " + summary);
				System.out.println("Return highlighting: " + highlighting);
				System.out.println("Highlight Fragment Size: " + highlightFragmentSize);
				System.out.println("Print results: " + !noPrintResults);
				System.out.println("Use query cache: " + useQueryCache);
				System.out.println("Use concurrent search mode (enable concurrent search optimization): " + enableConcurrentSearchOptimization);
				System.out.println("Avoid index refresh interval: " + avoidIndexRefreshInterval);
			} else {
				if (queryStr != null) {
					System.out.println("Query: " + queryStr);
				} else {
					System.out.println("Queries File: " + queriesFile);
				}
			}

			// Threads get ids 0 to numThreads-1 and are started in that order.
			SearchThread threads[] = new SearchThread[numThreads];
			for (int i=0; i<numThreads; i++) {
				threads[i] = new SearchThread(i);
				threads[i].start();
			}
			
			// Wait for all threads
			while (numOpenThreads.get() > 0) {
				if (verbose) {
					System.out.println("Waiting... Number of open threads=" + numOpenThreads);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (verbose) {
				System.out.println("Exiting");
			}
			
			// For example, 4 threads with repeat 3 give 12 queries, and the average is
			// totalTime/12 in whole milliseconds.
			int numOfQueries = numThreads*repeat;
			if (verbose) {
				System.out.println("Number of queries: " + numOfQueries);
				System.out.println("Average time for all queries: " + (totalTime / numOfQueries));
			}
			
			System.out.println();
			
		} catch (GeneralClientException e) {
			e.printStackTrace();
		}
		
	}

	public static void main(String [] args) {
		SearchCollection testRunner = new SearchCollection();
		testRunner.runTest(args);
	}

	/**
	 * Every path through here ends in System.exit(1), so a call to printUsage never returns to its
	 * caller.
	 */
	private void printUsage() {
		System.out.println("Usage:");
		System.out.println("SearchCollection [OPTIONS] <query string> | -q <queries-file>");
		System.out.println("OPTIONS are the following:");
		System.out.println(" [ -h, --host <host> ]");
		System.out.println("   -p, --port <port> ");
		System.out.println("   -a, --authToken <authentication-token>");
		System.out.println("   -c, --collection <collection-id>");
		System.out.println(" [ -lo, --locale <code> ]");
		System.out.println("");
		System.out.println(" [ -sortByScore <resultlimit> ]");
		System.out.println(" [ -b, --bounded <resultlimit> ]");
		System.out.println(" [ -pp, --page <pageNumber> ]");
		System.out.println(" [ -l, --language <2-letter-code> ]");
		System.out.println(" [ -s, --selectivity ]");
		System.out.println(" [ -sc, --scalar <uri>]");
		System.out.println(" [ -y, --noSynonym ]");
		System.out.println(" [ -sum, --summary ]");
		System.out.println(" [ -hi, --highlighting [highlightFragmentSize <highlightFragmentSize>] ]");
		System.out.println(" [ -r, --repeat <times> ]");
		System.out.println(" [ -th, --threads <number-of-threads> ]");
		System.out.println("");
		System.out.println(" [ -n, --noresults ]");
		System.out.println(" [ -v, --verbose ]");
		System.out.println(" [ -f, --found [true | false]] ");
		System.out.println(" [ -e, --score [true | false]] ");
		System.out.println(" [ -t, --time [true | false]] ");
		System.out.println("");
		System.out.println(" [-qc, --useQueryCache [true(default) | false]]");
		System.out.println(" [-csm, --concurrentSearchMode [true(default) | false]]");
		System.out.println(" [-iri, --avoidIndexRefreshInterval [true | false(default)]]");
		System.out.println("");

		System.exit(1);
	}
	
	/**
	 * Takes parameters and converts them to global static variables.
	 */
	private void parseArguments(String [] args) {
		// Parse arguments
		try {
			// Each branch advances i by the number of tokens it consumed: one for a flag, two for
			// an option with a value, three for -hi with a fragment size.
			int i = 0;
			while (args.length > i) {
				if (args[i].equals("-h") || args[i].equals("--host")) {
					// Options that take a value read args[i+1]; a missing value throws
					// IndexOutOfBoundsException, which is caught at the end and leads to
					// printUsage.
					host = args [i+1];
					i += 2;
				} else if (args[i].equals("-p") || args[i].equals("--port")) {
					port = Integer.parseInt(args[i+1]);
					i += 2;
				} else if (args[i].equals("-a") || args[i].equals("--authToken")) {
					authToken = args[i+1];
					i += 2;
				} else if (args[i].equals("-c") || args[i].equals("--collection")) {
					collectionId = args[i+1];
					i += 2;
				} else if (args[i].equals("-b") || args[i].equals("--bounded")) {
					bounded = Integer.parseInt(args[i+1]);
					i += 2;
				} else if (args[i].equals("-pp") || args[i].equals("--page")) {
					pageNumber = Integer.parseInt(args[i+1]);
					i += 2;
				} else if (args[i].equals("-l") || args[i].equals("--language")) {
					language = args[i+1];
					i += 2;
				} else if (args[i].equals("-lo") || args[i].equals("--locale")) {
					locale = args[i+1];
					i += 2;
				} else if (args[i].equals("-r") || args[i].equals("--repeat")) {
					repeat = Integer.parseInt(args[i+1]);
					i += 2;
				} else if (args[i].equals("-th") || args[i].equals("--threads")) {
					numThreads = Integer.parseInt(args[i+1]);
					// Values below 1 are raised to 1, so at least one thread always runs.
					if (numThreads < 1) {
						numThreads = 1;
					}
					i += 2;
				} else if (args[i].equals("-s") || args[i].equals("--selectivity")) {
					selectivity = true;
					i++;
				} else if (args[i].equals("-sc") || args[i].equals("--scalar")) {

					try {
						scalarURI = args[i+1].getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					i += 2;
				} else if (args[i].equals("-y") || args[i].equals("--noSynonym")) {
					noSynonym = true;
					i++;
				} else if (args[i].equals("-n") || args[i].equals("--noresults")) {
					noPrintResults = true;
					i++;
				} else if (args[i].equals("-sortByScore")) {
					sortedByScore = true;
					bounded = Integer.parseInt(args[i+1]);
					i += 2;
				}  else if (args[i].equals("-sum") || args[i].equals("--summary")) {
					summary = true;
					i++;
				} else if (args[i].equals("-hi") || args[i].equals("--highlighting")) {
					highlighting = true;
					// The literal word highlightFragmentSize must follow -hi for a size to be
					// read; otherwise only -hi is consumed.
					if (args.length > i+1 && args[i+1].equals("highlightFragmentSize")) {
						highlightFragmentSize = Integer.parseInt(args[i+2]);
						i += 3;
					}else {
						i++;
					}
				} else if (args[i].equals("-v") || args[i].equals("--verbose")) {
					// Options are applied in order, so a later -f false, -e false or -t false
					// still turns a print flag off after -v.
					verbose = true;
					printFound = true;
					printScore = true;
					printTime = true;
					i++;
				} else if (args[i].equals("-f") || args[i].equals("--found")) {
					// Only the literal true or false is consumed as a value; with "-f myquery" as
					// the last two tokens, printFound becomes true and myquery becomes the query
					// string.
					if (args.length > i+1 && args[i+1].equals("true")) {
						printFound = true;
						i += 2;
					} else if (args.length > i+1 && args[i+1].equals("false")) {
						printFound = false;
						i += 2;
					} else {
						printFound = true;
						i++;
					}
				} else if (args[i].equals("-e") || args[i].equals("--score")) {
					if (args.length > i+1 && args[i+1].equals("true")) {
						printScore = true;
						i += 2;
					} else if (args.length > i+1 && args[i+1].equals("false")) {
						printScore = false;
						i += 2;
					} else {
						printScore = true;
						i++;
					}
				} else if (args[i].equals("-t") || args[i].equals("--time")) {
					if (args.length > i+1 && args[i+1].equals("true")) {
						printTime = true;
						i += 2;
					} else if (args.length > i+1 && args[i+1].equals("false")) {
						printTime = false;
						i += 2;
					} else {
						printTime = true;
						i++;
					}
				} else  if (args[i].equals("-qc") || args[i].equals("--useQueryCache")) {
					if (args.length > i+1 && args[i+1].equals("true")) {
						useQueryCache = "true";
						i += 2;
					}
					else if (args.length > i+1 && args[i+1].equals("false")) {
						useQueryCache = "false";
						i += 2;
					} 
					else {
						useQueryCache = "true";
						i++;
					}
				} 
				else  if (args[i].equals("-csm") || args[i].equals("--concurrentSearchMode")) {
					if (args.length > i+1 && args[i+1].equals("true")) {
						enableConcurrentSearchOptimization = "true";
						i += 2;
					}
					else if (args.length > i+1 && args[i+1].equals("false")) {
						enableConcurrentSearchOptimization = "false";
						i += 2;
					} 
					else {
						enableConcurrentSearchOptimization = "true";
						i++;
					}
				} 
				else  if (args[i].equals("-iri") || args[i].equals("--avoidIndexRefreshInterval")) {
					if (args.length > i+1 && args[i+1].equals("true")) {
						avoidIndexRefreshInterval = "true";
						i += 2;
					}
					else if (args.length > i+1 && args[i+1].equals("false")) {
						avoidIndexRefreshInterval = "false";
						i += 2;
					} 
					else {
						avoidIndexRefreshInterval = "true";
						i++;
					}
				} 
				else if ((i == args.length-2) && args[i].equals("-q")) {
					queriesFile = args[i+1];
					i += 2;
				}
				else if (i == args.length-1) {
					queryStr = args[i];
					i++;
				} else {
					printUsage();
				}
			}

			// Check arguments
			if (port == 0) {
				System.out.println("Mandatory parameter is missing: port");
				printUsage();
			}
			if (authToken == null) {
				System.out.println("Mandatory parameter is missing: authToken");
				printUsage();
			}
			if (collectionId == null) {
				System.out.println("Mandatory parameter is missing: collectionId");
				printUsage();
			}
			if (queryStr == null && queriesFile == null) {
				System.out.println("Mandatory parameter is missing: <query string> or -q <queries-file>");
				printUsage();
			}
			
		} catch (IndexOutOfBoundsException iobe) {
			printUsage();
		} catch (NumberFormatException nfe) {
			printUsage();
		}
	}
	
}
