/*
 * Runs a Lucene search over this searcher's segment readers, either in parallel or through the
 * inherited sequential search, and adds QueryMonitor timing counters around each search and close.
 * The public search methods call _search. It uses the QueryImpl flags, the shared
 * ConcurrentSearchExecutionManager and the collector's CollectorProperties to decide whether to
 * run in parallel. The parallel path builds a ParallelQueryManager over subReaders and docStarts,
 * submits ParallelSearchWorker instances, waits for them, then rethrows a stored IOException or
 * RuntimeException. If runConcurrently is false when _search leaves, its finally block runs
 * super.search, so declined or rejected queries still get sequential results.
 */
package com.ibm.es.nuvo.search;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.search.parallel.CollectorProperties;
import com.ibm.es.nuvo.inyo.search.parallel.ConcurrentSearchExecutionManager;
import com.ibm.es.nuvo.inyo.search.parallel.ParallelQueryManager;
import com.ibm.es.nuvo.inyo.search.parallel.ParallelSearchWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.apache.lucene.store.Directory;

/**
 * Implements concurrent search when possible.
 * 
 */
 
public class ConcurrentIndexSearcher extends IndexSearcher {

	private static final String sourceClass = ConcurrentIndexSearcher.class.getName();
	private static final Logger s_logger = Logger.getLogger(sourceClass);

	/**
	 * Used as a file path to look up per-collection settings; the indexPath constructor stores
	 * that path here, and the reader and Directory constructors leave it null, so only system
	 * settings apply to them.
	 */
	private String collectionId; // This value may be null.
	/**
	 * Number of workers built per query; initializeConcurrentSearch sets it just before the
	 * workers are created, and it is zero until then.
	 */
	private int concurrencyFactor;
	private final ConcurrentSearchExecutionManager concurrencyManager = ConcurrentSearchExecutionManager.getInstance();
		
	/**
	 * Opens a read-only reader on the directory of the given collection.
	 */
	public ConcurrentIndexSearcher(String path, String collectionId, int divisionFactor) throws IOException {
		 // Opens the reader read-only with no deletion policy and passes divisionFactor on as the
		 // terms index divisor.
		 super(IndexReader.open(SearcherFactory.createDirectory(new File(path), collectionId, true), null, true, divisionFactor));
		 this.collectionId = collectionId;
	}
	
	public ConcurrentIndexSearcher (String indexPath) throws CorruptIndexException, IOException {
		super(SearcherFactory.createDirectory(new File(indexPath)));
		collectionId = indexPath;
	}
	
	public ConcurrentIndexSearcher(IndexReader r) {
		super(r);
	}

	public ConcurrentIndexSearcher (Directory path) throws CorruptIndexException, IOException {
		super(path);
	}
	
	@Override
	public void close() throws IOException {
		long startTm = java.lang.System.nanoTime();;
		
		// The timed span covers closing both the searcher and its reader; replaceIfGreater keeps
		// the longest single close seen.
		_close();
		
		{ // MONITOR
			long elpTm = java.lang.System.nanoTime() - startTm;
			QueryMonitor.luceIRClosed.incrementAndGet();
			QueryMonitor.luceIRClosedDuration.addAndGet(elpTm);
			QueryMonitor.replaceIfGreater(QueryMonitor.luceIRClosedMaxDuration, elpTm);
		}
	}
	private void _close() throws IOException {
		 super.close();
		 // The reader is closed explicitly after super.close, even one passed to the IndexReader
		 // constructor, so a caller must not keep using a reader it handed in.
		 getIndexReader().close();
	}

	private void initializeConcurrentSearch() {
		if (collectionId!=null) {
			// Collection settings are used only when the collection exists and its flag is
			// explicitly true; a null flag or a missing collection falls back to the system-wide
			// thread count.
			AllCollectionProperties collection = CFG.Collection(new File(collectionId));
			if (collection!=null && 
				collection.getEnableConcurrentSearchOptimization()!=null && collection.getEnableConcurrentSearchOptimization()) {
				concurrencyFactor = collection.getMaxConcurrentSearchThreadsPerQuery();
				return;
			}
		}
		concurrencyFactor = CFG.System().getMaxConcurrentSearchThreadsPerQuery();
	}

	public void search(Query query, Filter filter, Collector collector, QueryImpl queryI) throws IOException {
		search(createNormalizedWeight(query), filter, collector, queryI);
	}

	public void search(Weight weight, Filter filter, Collector collector, QueryImpl queryI) throws IOException {
		long startTm = java.lang.System.nanoTime();
		
		_search(weight, filter, collector, queryI);
		
		{ // MONITOR
			long elpTm = java.lang.System.nanoTime() - startTm;
			QueryMonitor.luceIRCISSearch.incrementAndGet();
			QueryMonitor.luceIRCISSearchDuration.addAndGet(elpTm);
			QueryMonitor.replaceIfGreater(QueryMonitor.luceIRCISSearchMaxDuration, elpTm);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void _search(Weight weight, Filter filter, 
			 Collector collector, QueryImpl queryI) throws IOException {
		
		int srTag = queryI.getSRTag();
		// Set before any decision, so the segment count is available even when the query runs
		// sequentially.
		queryI.setCollectionSegmentsAmount(numOfSegments());
		boolean concurrentSearchFeasible = concurrencyManager != null;

		// An explicit per-query flag overrides the default; when it is null, the global
		// concurrentSearchMode applies, and only to XML queries. Example: flag null, mode true,
		// isXml false gives false.
		boolean concurrentSearchRequested = 
			queryI.getEnableConcurrentSearchOptimization()!=null ? 
					queryI.getEnableConcurrentSearchOptimization() :
				ConcurrentSearchExecutionManager.concurrentSearchMode && queryI.isXml();
		
		boolean runConcurrently = concurrentSearchFeasible && concurrentSearchRequested;
		boolean rejectedQuery = false;
		
		try {
			if (!runConcurrently) {
				s_logger.fine("Not running the query concurrently. "+
						"concurrentSearchFeasible: "+concurrentSearchFeasible +
						", concurrentSearchRequested: "+concurrentSearchRequested +
						", ["+srTag+']');						
				// Returning inside try still runs the outer finally, which searches sequentially
				// because runConcurrently is false.
				return;
			}
			
			// Selectivity collectors and collectors without properties are searched sequentially.
			CollectorProperties collectorProp = getPropertiesFromCollector(collector);
			// Null means the collector is of an unexpected type or carries no properties.
			if (collectorProp == null) {
				runConcurrently = false;
				return;
			}
			CollectorProperties.CollectorTypes type = collectorProp.getType();
			if (type.equals(CollectorProperties.CollectorTypes.SELECTIVITY)) {
				runConcurrently = false;
				return;
			}
			
			initializeConcurrentSearch();
			int numOfAllocatedResources=0;
			boolean filterNeeded = (filter != null);
			
			ParallelQueryManager queryManager = new ParallelQueryManager( 
					weight, filter, collector, collectorProp,
					this.subReaders, this.getSimilarity(), 
					this.docStarts,
					queryI.isContinuationQuery(),
					srTag);
			
			List<ParallelSearchWorker> workers = new ArrayList<ParallelSearchWorker>(concurrencyFactor);
			for (int workerID = 0; workerID < concurrencyFactor; workerID++) {
				ParallelSearchWorker worker = new ParallelSearchWorker(queryManager, filterNeeded);
				workers.add(workerID, worker);
			}
			
			queryManager.setParallelSearchWorker(workers);
			// A null result means no threads could be allocated; the else branch marks the query
			// rejected and leaves it to the outer finally.
			Future [] futureTasks = concurrencyManager.submitSearchWorkers(filterNeeded, workers, srTag);
			
			if (futureTasks!=null) {
				try {
					// The count goes up only once tasks are accepted, and the inner finally brings
					// it down even if waiting or rethrowing fails.
					concurrencyManager.incrementQueryCount();
					
					queryI.setSearchedConcurrently(true);
					queryManager.startMux();
					
					numOfAllocatedResources=futureTasks.length;
					if (numOfAllocatedResources<workers.size()) {
						workers = workers.subList(0, numOfAllocatedResources);
					}
					// The manager gets the futures after startMux; waitForQueryToComplete then
					// blocks until the query is done.
					queryManager.setParallelSearchTasks(futureTasks);
					queryManager.waitForQueryToComplete();
					// With sorting, every segment counts as searched; otherwise the count is the
					// mux writer's current segment plus one, so segment 2 gives 3.
					if (queryI.isSortNeeded())
						queryI.setNumOfSearchedSegments(queryI.getCollectionSegmentsAmount());
					else
						if (queryManager.getMuxWriter()!=null)
							queryI.setNumOfSearchedSegments(
									queryManager.getMuxWriter().getMuxCurrentSegment()+1);

					// if no errors were found at this point, we are done.
					Exception mainException = queryManager.getException();
					if(mainException==null) {
						return;
					}
					
					QueryMonitor.luceIRCISSearchExceptions.incrementAndGet();
					if (mainException instanceof ExecutionException) {
						s_logger.severe("ParallelQueryManager passed an exception of type ExecutionException!");
					}
					// Checked exceptions other than IOException are only logged, so the search
					// returns normally with whatever the collector gathered.
					if(mainException instanceof IOException) throw (IOException) mainException;
					else if(mainException instanceof RuntimeException) throw (RuntimeException)mainException;
					else s_logger.log(Level.SEVERE, "Unexpected Exception for query "
							+ collectorProp.getQueryText()+". Error details:\n "+ExtendedException.getFormattedText(mainException));
				} finally {
					concurrencyManager.decrementQueryCount();
					// Repeated in finally so the searched-segment count is also set when an
					// exception is rethrown.
					if (queryManager.getMuxWriter()!=null)
						queryI.setNumOfSearchedSegments(queryManager.getMuxWriter().getMuxCurrentSegment()+1);
				}		
			} else { // no threads could be allocated for concurrent search
				rejectedQuery = true;				
				runConcurrently = false;
			}
		} finally {
			// Runs only when the parallel path was skipped or refused; a query that ran
			// concurrently, even one that failed, is not searched again.
			if (!runConcurrently) {
				queryI.setSearchedConcurrently(false);
				// Only refused thread allocations count as rejected, not queries declined by
				// settings or collector type.
				if (rejectedQuery)
					concurrencyManager.incrementRejectedQueryCount();
				super.search(weight, filter, collector);
			}	
		}
	}
		
	private CollectorProperties getPropertiesFromCollector(Collector collector) {
		CollectorProperties collectorProperties = null;
		// Only these two collector types carry CollectorProperties; any other type is logged and
		// yields null.
		if (collector instanceof CustomHitCollector) {
			CustomHitCollector customCollector = (CustomHitCollector)collector;
			collectorProperties = customCollector.getProperties();
		}
		else if (collector instanceof TopFieldCollectorWrapper) {
			TopFieldCollectorWrapper fieldCollector = (TopFieldCollectorWrapper)collector; 
			collectorProperties = fieldCollector.getProperties();
		}
		else {
			s_logger.severe("ConcurrentSubreaderIndexSearcher got an unexpected Collector: " + collector.getClass().getName());				
		}
		return collectorProperties;
	}
	
	protected int[] getDocStart() {
		return docStarts;
	}
	
	protected int numOfSegments() {
		// A null subReaders array is reported as zero segments.
		if(subReaders!=null)
			return subReaders.length;
		else
			return 0;
	}
}
