/*
 * Indexes the documents of one collection into a Lucene index and keeps that index's commit points
 * alive while they may still be read. getIndexer loads the collection's configuration and the
 * constructor calls openIndex, which builds the writer configuration, opens the writer and fills a
 * bit set of hashed URIs that decides whether each upsert is an add or an update. processDocument
 * and processBatchDeleteDocuments route each queued document to delete, upsert, commit
 * (updateIndex) or optimize, then report the outcome to the registered listeners. closeIndex may
 * run a deletions merge instead of closing, so closing can take more than one call. The nested
 * deletion policy marks older commits with version lock files, tracked in a static map shared by
 * all instances, and deletes a commit only after its lock has been idle long enough.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.meta.PropertyFactory;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.cache.IndexerCache;
import com.ibm.es.nuvo.common.Constants;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.DeleteDocument;
import com.ibm.es.nuvo.documentqueue.ErrorWarningOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.InfoOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.OptimizeIndexDocument;
import com.ibm.es.nuvo.documentqueue.PreparedDocument;
import com.ibm.es.nuvo.documentqueue.QueuedDocument;
import com.ibm.es.nuvo.documentqueue.UpdateIndexDocument;
import com.ibm.es.nuvo.dumpindex.DumpIndexTool;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.logging.DocumentLevelLogger;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.search.SearchableFactory;
import com.ibm.es.nuvo.search.SearchableImpl;
import com.ibm.es.nuvo.search.SearchableInstantiationException;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.tokenizer.PostTokenizeAnalyzer;
import com.ibm.es.nuvo.util.Base64;
import com.ibm.es.nuvo.util.VersionUtils;
import com.ibm.es.nuvo.util.stream.DocumentFieldOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Handles indexing operations (add, update, delete, commit, optimize, close) for a single collection.
 */
public class Indexer {
	private static String s_className = Indexer.class.getName();
	private final static Logger s_logger = Logger.getLogger(s_className);
	/**
	 * Per-document errors and warnings go to this logger when DocumentLevelLogger.isLoggable
	 * accepts the message key; otherwise they go to s_logger.
	 */
	private final static Logger s_documentLevelLogger = DocumentLevelLogger.getLogger();

	private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00A9 Copyright Example Vendor 2006, 2012." +
	"   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	public static final String LogRecordFieldKey = "_logrecord";

	// member variables
	private IndexWriterContainer indexWriter;
	/**
	 * ConditionalPrint reports any add, update, delete, shutdown, commit or optimize that runs
	 * longer than this at INFO, whatever the logger's level.
	 */
	private final static int MIN_TIME_FOR_LOGGING_ACTION_MS = 10000;	// 10 seconds

	private static long countNanoForTest = 0;

	/**
	 * Stays null when populateBitSet fails; upsertDocument then treats every document as already
	 * present and always calls updateDocument.
	 */
	private MyBitSet m_docs;	
	/**
	 * Reset to zero by resetCountSinceLastCommit after each successful updateIndex. Adds and
	 * updates are counted only while m_docs is non-null. A non-zero delete count makes updateIndex
	 * trigger a merge after the commit.
	 */
	AtomicInteger m_numAddsSinceLastCommit = new AtomicInteger(0);
	AtomicInteger m_numUpdatesSinceLastCommit = new AtomicInteger(0);
	AtomicInteger m_numDeletesSinceLastCommit = new AtomicInteger(0);

	/**
	 * Running totals since the index was opened; logged on close and shutdown, and reset only
	 * after closeIndexWriter closes the writer.
	 */
	AtomicInteger m_totalNumAdds = new AtomicInteger(0);
	AtomicInteger m_totalNumUpdates = new AtomicInteger(0);
	AtomicInteger m_totalNumDeletes = new AtomicInteger(0);
	/**
	 * Incremented only through incrementFailCloseAttempt; nothing in this class resets it.
	 */
	AtomicInteger numberOfFailCloseAttempts = new AtomicInteger(0);

	/**
	 * Wraps an ExpirationTimeDeletionPolicy. Created in openIndex before prepareIndexerConfig,
	 * which installs it in the writer configuration, so it must exist before the configuration is
	 * built.
	 */
	private SnapshotDeletionPolicy snapshotDeletionPolicy;

	private AllCollectionProperties collectionConfiguration;

	String collectionId;
	String textPath;		// The collection's text path,
	String collectionNameId;

	/**
	 * Every access synchronizes on the list itself except addListeners.
	 */
	private LinkedList<DocumentIndexerListenerInterface> listeners;
	private PostTokenizeAnalyzer analyzer;
	/**
	 * Reference count kept by callers through incUseCount and decUseCount; each call also
	 * refreshes lastUsedTime.
	 */
	private AtomicInteger useCount = new AtomicInteger(0);

	private volatile long lastUsedTime = 0;
	/**
	 * Holds the document being processed while processDocument runs, so getStatus can report it;
	 * cleared in processDocument's finally block.
	 */
	private BaseDocument currentDocument;


	private volatile boolean quiesceOnClose = false;
	/**
	 * Set by every processDocument call and cleared only when closeIndexWriter closes the writer.
	 */
	private volatile boolean indexWriterUsed = false;

	/**
	 * Callers raise this through incrementSweepCount; each processed document or batch delete sets
	 * it back to zero.
	 */
	private volatile int sweepCount = 0;

	/**
	 * Seeded with the current time in the constructor; supplies the random "_seed" value added to
	 * every indexed document.
	 */
	private Random randGen = null;
	private IndexerStateFSM stateFSM;
	/**
	 * Read from the system configuration; when false, upsertErrorDocument returns without writing
	 * anything.
	 */
	private volatile boolean shouldInsertErrorDocument = false;
	/**
	 * Replaced in each prepareIndexerConfig call; while it is null, getNumMerges returns 0.
	 */
	private CustomConcurrentMergeScheduler mergeScheduler = null;

	// Special for testing purposes
	private static boolean debugDisableIndexing = false;

	/**
	 * Static switch shared by every Indexer: while true, processUpsert neither writes the document
	 * nor adds its END_DOCUMENT message.
	 */
	public static void setDisableIndexing(boolean val) {
		debugDisableIndexing = val;
	}

	public SnapshotDeletionPolicy getSnapshotDeletionPolicy() {
		return snapshotDeletionPolicy;
	}


	// Set after opening and committing; cleared once forceMergeDeletes has been triggered on close
	private volatile boolean doForceDeletes = false;

	/**
	 * 8 * 1024 * 1024 = 8,388,608 bits, the number of bits in one megabyte.
	 */
	private final static int BITS_PER_1_MB = (8 * 1024 * 1024);
	/**
	 * Default of 96 MB of bits, 805,306,368 bits; MyBitSet then allocates sizeBits/8 + 1 =
	 * 100,663,297 bytes.
	 */
	private int indexUpdateBitSetSize = 96 * BITS_PER_1_MB;

	/**
	 * Static, so one map covers every Indexer in the JVM. Keyed by commit version; holds the lock
	 * of each commit the deletion policy has marked for removal.
	 */
	private static ConcurrentHashMap<Long,IndexVersionLock> wdgs = new ConcurrentHashMap<Long,IndexVersionLock>();
	/**
	 * Orphaned .wdg files are looked for at most once every 12 hours (43,200,000 ms), and a file
	 * must be at least 24 hours (86,400,000 ms) old before it is deleted.
	 */
	private final static int WDG_CHECK_FREQ_MS = 1000*3600*12;
	private final static int WDG_TTL_MS = 1000*3600*24;
	/**
	 * Static time of the last orphan scan; 0 until the first onInit sets it.
	 */
	private static long cleanWdgLast = 0;
	/**
	 * Defaults to 300,000 ms (five minutes) and is overwritten from the system configuration in
	 * the constructor. A marked commit is considered for deletion only once this long has passed
	 * since its lock's expiration time.
	 */
	private int idleCommitPointTimeoutMS = 300000;

	/**
	 * Indexed by byte value 0 to 255; true for tab, LF, CR, 0x20 to 0x7E and 0xA0 to 0xFF.
	 */
	static boolean[] s_printable = new boolean[256];


	static {
		s_printable['\t'] = true;
		s_printable['\n'] = true;
		s_printable['\r'] = true;
		for (int i = 0x20; i <= 0x7e; i++) {
			s_printable[i] = true;
		}
		for (int i = 0xa0; i <= 0xff; i++) {
			s_printable[i] = true;
		}
	}

	/**
	 * Maps each byte to the char of the same unsigned value: printable ones are kept, a zero byte
	 * becomes a space and anything else becomes '?'. Example: {0x41, 0x00, 0x07} gives "A ?".
	 */
	public static String toString(byte[] arr){
		char[] carr = new char[arr.length];
		for (int i = 0; i < arr.length; i++) {
			char ch = (char)(arr[i] & 0xff);
			if (s_printable[ch]){
				carr[i] = ch;
			}
			else if (ch == 0){
				carr[i] = ' ';
			}
			else{
				carr[i] = '?';
			}
		}
		return new String(carr);	
	}

	/**
	 * Same mapping as above, but only over the first len bytes; a len larger than arr.length
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String toString(byte[] arr, int len){
		char[] carr = new char[len];
		for (int i = 0; i < len; i++) {
			char ch = (char)(arr[i] & 0xff);
			if (s_printable[ch]){
				carr[i] = ch;
			}
			else if (ch == 0){
				carr[i] = ' ';
			}
			else{
				carr[i] = '?';
			}
		}
		return new String(carr);	
	}

	/**
	 * Starts its timer when constructed; callers build one right before a timed operation and call
	 * shouldPrint right after it.
	 */
	public class ConditionalPrint {
		long startTime = System.currentTimeMillis();
		long totalTime;

		ConditionalPrint(){
		}

		/**
		 * Stores the elapsed time, then returns INFO if it exceeds the threshold, otherwise the
		 * given level if s_logger accepts it, otherwise OFF. Example: threshold 10,000 ms and a
		 * 12-second commit give INFO; a 50 ms add with FINE disabled gives OFF. getTotalTime
		 * returns the value stored by the last shouldPrint call, or 0 if shouldPrint was never
		 * called.
		 */
		Level shouldPrint(int threshold, Level level){
			totalTime = System.currentTimeMillis() - startTime;
			if ( totalTime > threshold) {
				return Level.INFO;
			}
			else {
				if (s_logger.isLoggable(level)){
					return level;
				}
			}
			return Level.OFF;
		}
		long getTotalTime(){
			return totalTime;
		}
	}

	/**
	 * Synchronized on this Indexer, so state changes are serialized with closeIndex, shutdown and
	 * openIndex; returns what the state machine reports.
	 */
	public synchronized boolean setState(IndexerStateFSM.IndexerState state){
		return stateFSM.setState(state);
	}

	public IndexerStateFSM.IndexerState getState(){
		return stateFSM.getState();
	}

	public String getCollectionId() {
		return collectionId;
	}


	public IndexWriterContainer getIndexWriter() {
		return indexWriter;
	}

	/**
	 * Creates an indexer for the given collection and opens its index.
	 * @throws ConfigurationManagerException If collection does not exist
	 */
	public static Indexer getIndexer(String collectionId) throws ConfigurationManagerException, IndexerException, IOException {
		// A null configuration means the collection does not exist, which is reported as a
		// ConfigurationManagerException and not as an indexer error.
		ConfigurationManager configManager = ConfigurationManager.getConfigurationManager();
		AllCollectionProperties collectionConfig = configManager.getCollection(collectionId);
		if (collectionConfig == null) {
			throw new ConfigurationManagerException(new Message("P5001E.NO_COLLECTION_CONFIG", collectionId));
		}
		return new Indexer(collectionConfig);
	}

	/**
	 * Creates an empty Lucene index in the text data directory of the given collection.
	 */
	public static void createIndex(CollectionOnly configuration) throws IndexerException {
		try {
			// OpenMode.CREATE writes a new empty index into the directory, replacing any index
			// already there. No documents are added, so the null analyzer is never used, and close
			// commits the empty index.
			FSDirectory directory = SearcherFactory.createDirectory(new File(configuration.getTextDataPath()));

			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_31, null).setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter indexWriter = new IndexWriter(directory, iwc);

			indexWriter.close();
		} catch (CorruptIndexException e) {
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(configuration.getId());
			ExtendedException ee = new ExtendedException(msg,e);
			s_logger.log(Level.SEVERE, ee.getFormattedText(true));
			throw new IndexerException(msg, ee);
		} catch (IOException e) {
			//Cannot create index
			Message msg = new Message("I0004E.CANNOT_CREATE_INDEX");
			msg.addArgument(configuration.getId());
			throw new IndexerException(msg, e);
		}
	}

	/**
	 * Opens the index of the collection described by the given configuration.
	 */
	private Indexer(AllCollectionProperties collectionConfig) throws IndexerException, IOException {
		this.collectionConfiguration = collectionConfig;

		this.collectionId = ((CollectionOnly)collectionConfig).getId();
		this.collectionNameId = ((CollectionOnly)collectionConfig).getNameId();
		listeners = new LinkedList<DocumentIndexerListenerInterface>();
		this.textPath = ((CollectionOnly)collectionConfig).getTextDataPath();
		this.idleCommitPointTimeoutMS = CFG.System().getIdleCommitPointTimeoutMS();

		// A size of N MB becomes N * 8,388,608 bits. When the product overflows int to zero or
		// below, the default is kept; for example 256 MB gives 2^31, which wraps to
		// Integer.MIN_VALUE and falls back to 96 MB.
		Integer intVal = ((CollectionOnly)collectionConfig).getIndexUpdateBitSizeMB();
		if (intVal != null && intVal.intValue() > 0) {
			indexUpdateBitSetSize = intVal.intValue() * BITS_PER_1_MB;
			if (indexUpdateBitSetSize <= 0) {
				indexUpdateBitSetSize = 96 * BITS_PER_1_MB;
			}
		}   
		// A TASK_ERROR from openIndex is also recorded as the collection's task error before it is
		// rethrown, so the failure is visible even though no Indexer is returned.
		try {
			openIndex();
		} catch (IndexerException ie) {
			if (ie.getExtendedMessage().getType() == IMessage.MessageType.TASK_ERROR) {
				GlobalSystem.getSingleInstance().setTaskError(collectionId, ie.getExtendedMessage(), ie);
			}
			throw ie;
		}
		// These are assigned only after openIndex succeeds; stateFSM is null until then.
		randGen = new Random(System.currentTimeMillis());
		stateFSM = new IndexerStateFSM();
		shouldInsertErrorDocument = CFG.System().getStoreErrorInIndex();
	}

	public AllCollectionProperties getCollectionConfiguration(){
		return collectionConfiguration;
	}

	/**
	 * Both increment and decrement refresh lastUsedTime, so the time reflects the last use of
	 * either kind.
	 */
	public void incUseCount(){
		useCount.incrementAndGet();
		lastUsedTime = System.currentTimeMillis();
	}

	public void decUseCount(){
		useCount.decrementAndGet();
		lastUsedTime =System.currentTimeMillis();
	}
	public int getUseCount(){
		return useCount.get();
	}

	public long getLastUsedTime(){
		return lastUsedTime;
	}

	public int getSweepCount(){
		return sweepCount;
	}
	public void resetSweepCount(){
		sweepCount = 0;
	}
	public int incrementSweepCount(){
		return ++sweepCount;
	}

	public int incrementFailCloseAttempt(){
		return numberOfFailCloseAttempts.incrementAndGet();
	}

	public int getFailCloseAttempts(){
		return numberOfFailCloseAttempts.get();
	}

	/**
	 * Appends in the given order; unlike addListener it does not synchronize on the list.
	 */
	public void addListeners(LinkedList<DocumentIndexerListenerInterface> listenersToAdd) {
		listeners.addAll(listenersToAdd);
	}  

	public void addListener(DocumentIndexerListenerInterface listener){
		synchronized(listeners){
			listeners.add(listener);
		}
	}
	public void removeListener(DocumentIndexerListenerInterface listener){
		synchronized(listeners){
			listeners.remove(listener);
		}
	}
	/**
	 * Returns true as soon as one listener reports that it listens to document indexing events.
	 */
	public boolean hasListenersOnDocumentIndexingEvents() {
		synchronized(listeners){
			for (DocumentIndexerListenerInterface listener : listeners) {
				if (listener.isListeningOnDocumentIndexingEvents() )
					return true;
			}
		}

		return false;
	}

	/**
	 * Counts the listeners that report listening to document indexing events, under the list's
	 * lock.
	 */
	public int getNumListenersOnDocumentIndexingEvents() {
		synchronized(listeners){
			int numRet = 0;
			for (DocumentIndexerListenerInterface listener : listeners) {
				if (listener.isListeningOnDocumentIndexingEvents())
					numRet++;
			}
			return numRet;
		}

	}
	/**
	 * Indexes the prepared document, or stores an error document if it carries errors.
	 * Returns the document's messages, or null if there is no indexable document.
	 */
	public LinkedList<IOutputDocMessage> processUpsert(PreparedDocument pdoc, boolean isRebuild) throws IndexerException {
		// Any ERROR or TASK_ERROR message diverts the document to the error-document path, which
		// stores only the ERROR messages. Otherwise the indexable document, if any, is written
		// with an added "_seed" field.
		if ((pdoc.getMessagesByType(IMessage.MessageType.ERROR)).size() <= 0 &&
				(pdoc.getMessagesByType(IMessage.MessageType.TASK_ERROR)).size() <= 0 ){
			// no errors, just index the document normally
			if (pdoc.getIndexableDocumet() == null){
				// With no indexable document, processDocument receives null and tells each
				// listener the operation succeeded with no message.
				return null;
			}
			else {
				if (!debugDisableIndexing) {
					Document doc = pdoc.getIndexableDocumet().getDocument();
					if (doc != null){
						Field tField = null;
						// A random value from "0" to "9999", unstored, not analyzed and without
						// norms.
						tField = new Field("_seed", getSeed(), Field.Store.NO, Field.Index.NOT_ANALYZED);
						tField.setOmitNorms(true);
						doc.add(tField);
						upsertDocument(pdoc.getUri(), doc);
					}
					// Added even when the indexable document returned no Lucene Document, so the
					// document is still reported as finished.
					Message doc_terminated_msg = new Message("I0058I.END_DOCUMENT_INDEXING",pdoc.getUri());
					pdoc.addMessage(new InfoOutputDocMessage(IMessage.MessageType.END_DOCUMENT,doc_terminated_msg));
				}
			}
		}
		else {
			upsertErrorDocument(pdoc.getUri(), pdoc.getMessagesByType(IMessage.MessageType.ERROR));
		}
		return pdoc.getMessages();
	}

	
	/**
	 * Bit i lives in byte i / 8 at bit i % 8, counting from the least significant bit. Example: i
	 * = 19 is byte 2, mask 0x08. Bits are only ever set, never cleared, so the set only grows
	 * until populateBitSet rebuilds it on the next open.
	 */
	class MyBitSet{
		byte[] m_arr;
		int m_numBits;
		static final byte BIT_0 = (byte) 0x01;
		static final byte BIT_1 = (byte) 0x02;
		static final byte BIT_2 = (byte) 0x04;
		static final byte BIT_3 = (byte) 0x08;
		static final byte BIT_4 = (byte) 0x10;
		static final byte BIT_5 = (byte) 0x20;
		static final byte BIT_6 = (byte) 0x40;
		static final byte BIT_7 = (byte) 0x80;

		/**
		 * Allocates one byte more than sizeBits/8, so bit indexes up to sizeBits - 1 always fit.
		 */
		MyBitSet(int sizeBits){
			m_arr = new byte[sizeBits/8 + 1];
			m_numBits = sizeBits;
		}

		/**
		 * The switch picks the mask for the bit within the byte; the default branch covers bit 7.
		 */
		boolean get(int i){
			boolean res;
			int byteIdx = i / 8;
			int bit = i % 8;
			switch(bit){
			case 0: res = (m_arr[byteIdx] & BIT_0) != 0; 
			break;
			case 1: res = (m_arr[byteIdx] & BIT_1) != 0;
			break;
			case 2: res = (m_arr[byteIdx] & BIT_2) != 0; 
			break;
			case 3: res = (m_arr[byteIdx] & BIT_3) != 0; 
			break;
			case 4: res = (m_arr[byteIdx] & BIT_4) != 0; 
			break;
			case 5: res = (m_arr[byteIdx] & BIT_5) != 0; 
			break;
			case 6: res = (m_arr[byteIdx] & BIT_6) != 0;
			break;
			default: 
				res = (m_arr[byteIdx] & BIT_7) != 0;
			}
			return res;
		}
		
		/**
		 * ORs in the mask for bit i % 8; a negative i or one beyond the array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		void set(int i){
			int byteIdx = i / 8;
			int bit = i % 8;
			switch(bit){
			case 0: m_arr[byteIdx] |= BIT_0; 
			break;
			case 1: m_arr[byteIdx] |= BIT_1;
			break;
			case 2: m_arr[byteIdx] |= BIT_2; 
			break;
			case 3: m_arr[byteIdx] |= BIT_3; 
			break;
			case 4: m_arr[byteIdx] |= BIT_4; 
			break;
			case 5: m_arr[byteIdx] |= BIT_5; 
			break;
			case 6: m_arr[byteIdx] |= BIT_6;
			break;
			default: m_arr[byteIdx] |= BIT_7;
			}
		}
		
		/**
		 * Scans all m_numBits bits, so with the default size it visits about 805 million
		 * positions.
		 */
		public String toString() {
			String str = "";
			for (int i = 0; i < m_numBits; i++) {
				if (get(i)) {
					if (str.length() == 0) {
						str += String.valueOf(i);
					} else {
						str += ", " + String.valueOf(i);
					}
				}
			}
			if (str.length() == 0) {
				str = "<empty>";
			}
			return "[" + str + "]";
		}
	}

	
	public void upsertDocument(String uri, Document document) throws IndexerException {
		try {
			// The update and delete terms match on the "uri" field, so it is added unstored and
			// not analyzed when the document lacks it.
			Fieldable uriField = document.getFieldable("uri");
			if (uriField == null) {
				document.add(new Field("uri", uri, Field.Store.NO, Field.Index.NOT_ANALYZED));
			}
			boolean docExists = true;
			// The bit set of hashed URIs decides whether the document is added or updated
			if (m_docs != null){
				// The "base64:" prefix is stripped, the rest is decoded and the bytes are hashed
				// with hashCode and folded exactly as populateBitSet does, so a URI already in the
				// index maps to a bit that was set at open time when the stored payload holds the
				// same bytes.
				char[] base64;
				if (uri.startsWith("base64:")){
					base64 = uri.substring("base64:".length()).toCharArray();
				}
				else {
					base64 = uri.toCharArray();
				}
				byte[] binary = Base64.decode(base64, base64.length);
				int hashVal = hashCode(binary, binary.length);
				// Negating Integer.MIN_VALUE leaves it negative, so the result of the modulo that
				// follows is made non-negative as well.
				if (hashVal < 0){
					hashVal = -hashVal; 
				}
				// Example with the default 805,306,368 bits: a hash of -100 becomes 100; a hash of
				// 1,000,000,000 becomes 194,693,632.
				hashVal = Math.abs(hashVal % indexUpdateBitSetSize);
				// Checking and setting under one lock means two threads upserting the same new URI
				// cannot both see it as absent and both add it.
				synchronized(m_docs){
					docExists = m_docs.get(hashVal);
					m_docs.set(hashVal);
					// A new URI that collides with a set bit is counted as an update;
					// updateDocument still adds it because no existing document matches its term.
					if (docExists){
						m_numUpdatesSinceLastCommit.incrementAndGet();
						m_totalNumUpdates.incrementAndGet();

					}
					else{
						m_numAddsSinceLastCommit.incrementAndGet();
						m_totalNumAdds.incrementAndGet();
					}
				}
			}
			ConditionalPrint cp = new ConditionalPrint();
			// docExists stays true when m_docs is null, so without a bit set every upsert goes
			// through updateDocument.
			if (docExists) {
				// updateDocument removes any document whose "uri" term matches and then adds the
				// new one; addDocument skips that delete, so a bit wrongly clear would leave two
				// copies of the document.
				indexWriter.updateDocument(new Term("uri", uri), document, analyzer);
			}
			else
				indexWriter.addDocument(document, analyzer);
			Level level = cp.shouldPrint(MIN_TIME_FOR_LOGGING_ACTION_MS, Level.FINE);
			if ( level != Level.OFF){
				s_logger.log(level, "Index \"" + collectionNameId + "\" " + (docExists ? "update" : "add" ) + " took " + cp.getTotalTime() + " milliseconds");
			}
		} catch (CorruptIndexException e) {
			// Index is corrupted
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(collectionId);
			msg.setType(IMessage.MessageType.TASK_ERROR);
			GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
			// Thrown as IndexerIOException so processDocument takes its write-failure branch and
			// records a task error for the batch.
			throw new IndexerIOException(msg, new ExtendedException(msg,e));
		} catch (IOException e) {
			// Cannot write to the disk properly
			Message msg = 
				(InyoUtil.isOutOfDiskSpace(e)) ?
						new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
							new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);

				msg = new Message("I0061E.WRITE_TO_DISK_FAILED");
				msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
				msg.setType(IMessage.MessageType.TASK_ERROR);
				IndexerIOException ie = new IndexerIOException(msg,e);

				throw ie;
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		} catch (Exception e) {
			//Cannot index document
			Message msg = new Message("I0005E.CANNOT_INDEX_DOCUMENT");
			msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
			IndexerException ie = new IndexerException(msg,e);
			s_logger.log(Level.SEVERE,ie.getFormattedText(true));
			throw ie;
		}
	}

	/**
	 * Records the message as the collection's task error and marks this collection's cached
	 * indexer invalid.
	 */
	private void handleIndexerValidationException(IndexerValidationException e) {
		Message msg = e.getExtendedMessage();
		GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
		IndexerCache.getInstance().setInvalid(collectionId);
	}

	/**
	 * Wraps the throwable in a single ERROR message so the list-based overload can serialize it.
	 */
	private void upsertErrorDocument(String uri, Throwable error) throws IndexerException {
		LinkedList<IOutputDocMessage> errorList = new LinkedList<IOutputDocMessage>();
		errorList.add(new ErrorWarningOutputDocMessage(IMessage.MessageType.ERROR,error));
		this.upsertErrorDocument(uri, errorList);
	}

	/**
	 * The error document holds the "uri" term and a "_cause" field filled with the chained message
	 * list of each cause, Java-serialized in order and deflated at best compression.
	 * updateDocument replaces any earlier document with the same URI; the bit set and counters are
	 * left untouched.
	 */
	private void upsertErrorDocument(String uri, LinkedList<IOutputDocMessage> causes) throws IndexerException {
		if (!this.shouldInsertErrorDocument){
			return;
		}
		Document doc = new Document();
		try {
			doc.add(new Field("uri", uri, Field.Store.NO, Field.Index.NOT_ANALYZED));
			ObjectOutputStream oos = new ObjectOutputStream(new DeflaterOutputStream(new DocumentFieldOutputStream(doc, "_cause"), new java.util.zip.Deflater(Deflater.BEST_COMPRESSION)));
			Iterator<IOutputDocMessage> it = causes.iterator();
			while (it.hasNext()){
				IOutputDocMessage documentMessage = it.next();
				oos.writeObject(documentMessage.getChainedMessages());
			}
			// Closing finishes the deflated stream, so the cause data is complete before the
			// document is handed to the writer.
			oos.close();
		} catch (IOException e) {
			//Cannot index document
			Message msg = new Message("I0005E.CANNOT_INDEX_DOCUMENT");
			msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
			IndexerException ie = new IndexerException(msg,e);
			s_logger.log(Level.SEVERE,ie.getFormattedText(true));
			throw ie;
		}
		// Add/update document
		try {
			// Index errors here are reported like those in upsertDocument, but as
			// IndexerException, so processDocument's catch treats them as general failures.
			indexWriter.updateDocument(new Term("uri", uri), doc, analyzer);

		} catch (CorruptIndexException e) {
			// Index is corrupted
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(collectionId);
			msg.setType(IMessage.MessageType.TASK_ERROR);
			GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
			throw new IndexerException(msg, new ExtendedException(msg,e));
		} catch (IOException e) {
			// Cannot write to the disk properly
			Message msg = 
				(InyoUtil.isOutOfDiskSpace(e)) ?
						new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
							new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);

				msg = new Message("I0005E.CANNOT_INDEX_DOCUMENT");
				msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
				msg.setType(IMessage.MessageType.TASK_ERROR);
				IndexerException ie = new IndexerException(msg,e);

				throw ie;
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
	}

	/**
	 * Deletes every document whose "uri" term matches. Its bit in m_docs stays set, so re-adding
	 * the same URI later goes through updateDocument.
	 */
	private void removeDocument(String uri) throws IndexerException {
		try {
			ConditionalPrint cp = new ConditionalPrint();
			indexWriter.deleteDocuments(new Term("uri", uri));
			m_numDeletesSinceLastCommit.incrementAndGet();      
			m_totalNumDeletes.incrementAndGet();
			Level level = cp.shouldPrint(MIN_TIME_FOR_LOGGING_ACTION_MS, Level.FINE);
			if ( level != Level.OFF){
				s_logger.log(level, "Index \"" + collectionNameId + "\" delete took " + cp.getTotalTime() + " milliseconds");
			}
		} catch (CorruptIndexException e) {
			// Index is corrupted
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(collectionId);
			msg.setType(IMessage.MessageType.TASK_ERROR);
			GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
			throw new IndexerException(msg, new ExtendedException(msg,e));
		} catch (IOException ioe) {
			// Cannot write to the disk properly
			Message msg = 
				(InyoUtil.isOutOfDiskSpace(ioe)) ?
						new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
							new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, ioe);

				msg = new Message("I0007E.CANNOT_REMOVE_DOCUMENT");
				msg.addArgument(uri);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				throw new IndexerException(msg,ioe);
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
	}

	/**
	 * Counts as one delete however many documents the query matches.
	 */
	public void deleteDocuments(Query query) throws IndexerException {
		try {
			indexWriter.deleteDocuments(query);
			m_numDeletesSinceLastCommit.incrementAndGet();      
			m_totalNumDeletes.incrementAndGet();
		} catch (IOException ioe) {
			// CorruptIndexException is an IOException here, so it is told apart with instanceof
			// before the disk-space check.
			Message msg = null; 
			if (ioe instanceof CorruptIndexException)
				msg = new Message("I0001E.COLLECTION_CORRUPTED", this.collectionId);
			else
				msg = 
					(InyoUtil.isOutOfDiskSpace(ioe)) ?
							new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
								new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
					msg.setType(IMessage.MessageType.TASK_ERROR);
					GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, ioe);

					msg = new Message("I0064E.CANNOT_REMOVE_DOCUMENTS_BY_QUERY");
					msg.addArgument(query.toString());

					throw new IndexerException(msg,ioe);
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
	}

	/**
	 * Appends "<idle>" or "<text>" when no document is in progress, and appends nothing in any
	 * other state.
	 */
	public void getStatus(StringBuilder buffer){
		if(currentDocument == null){
			if(stateFSM.getState() == IndexerStateFSM.IndexerState.Idle){
				buffer.append("<idle>");
			}
			else if (stateFSM.getState() == IndexerStateFSM.IndexerState.Text){
				buffer.append("<text>");
			}
		}
		else{
			String uri = currentDocument.getUri();
			if(uri == null){
				buffer.append("<no url info>");
			}
			else{
				if(currentDocument instanceof DeleteDocument){
					buffer.append("deleting <" + currentDocument.getUri() + ">");
				}
				else{
					buffer.append("upserting <" + currentDocument.getUri() + ">");
				}
			}
		}
	}

	public void processDocument(BaseDocument document)  throws IndexerException {
		DocumentIndexerListenerInterface.OperationType opType = null;
		// Published for getStatus while the document is processed; the finally block clears it on
		// every path.
		this.currentDocument = document;
		long docStartTime = System.currentTimeMillis();
		// isRebuild is fixed at false, so indexWriterUsed is set on every call and processUpsert
		// always receives false.
		boolean isRebuild = false;
		if(!isRebuild){
			this.indexWriterUsed = true;
		}
		try{

			LinkedList<IOutputDocMessage> messages = new LinkedList<IOutputDocMessage>();
			// Exceptions from removeDocument reach the outer catch, which reports the failure to
			// listeners and rethrows.
			if (document instanceof DeleteDocument){
				removeDocument(document.getUri());
				opType = DocumentIndexerListenerInterface.OperationType.Delete;
			}
			else if(document instanceof PreparedDocument){
				opType = DocumentIndexerListenerInterface.OperationType.Upsert;
				PreparedDocument doc = (PreparedDocument)document;
				try{
					messages = processUpsert(doc, isRebuild);
					// Logs each returned message by type; ERROR and WARNING are logged only when
					// they carry an exception, and DEBUG messages are logged at INFO.
					if ((messages != null) && messages.size() > 0) {
						Iterator<IOutputDocMessage> it = messages.iterator();
						while (it.hasNext()){
							IOutputDocMessage documentMessage = it.next();
							IMessage.MessageType type = documentMessage.getType();
							switch (type) {
							case ERROR:
								if( documentMessage instanceof ErrorWarningOutputDocMessage){
									ErrorWarningOutputDocMessage errorOutputDocMessage = 
										(ErrorWarningOutputDocMessage)documentMessage;
									Message message = 
										new Message("I0005E.CANNOT_INDEX_DOCUMENT", InyoUtil.base64ToString(document.getUri(),"UTF-8"));
									ExtendedException printedException = 
										new IndexerException(message, errorOutputDocMessage.getException());
									if(DocumentLevelLogger.isLoggable(documentMessage.getKey())) {
										s_documentLevelLogger.log(Level.SEVERE,printedException.getFormattedText(true));
									}
									else {
										s_logger.log(Level.SEVERE,printedException.getFormattedText(true));
									}
								}
								break;
							case WARNING:
								if( documentMessage instanceof ErrorWarningOutputDocMessage ){
									ErrorWarningOutputDocMessage warningOutputDocMessage = 
										(ErrorWarningOutputDocMessage)documentMessage;
									Throwable message = 
										warningOutputDocMessage.getException();
									ExtendedException exMessage = null; 
									if (message instanceof ExtendedException){
										exMessage = (ExtendedException) message;
									}
									else {
										exMessage = 
											new IndexerException(new Message("G0001W.DEFAULT_WARNING_MESSAGE",
													InyoUtil.base64ToString(document.getUri(),"UTF-8")), 
													warningOutputDocMessage.getException());
									}
									if(DocumentLevelLogger.isLoggable(documentMessage.getKey())) {
										s_documentLevelLogger.log(Level.WARNING,exMessage.getFormattedText(true));
									}
									else {
										s_logger.log(Level.WARNING,exMessage.getFormattedText(true));
									}
								}
								break;
							case INFO:
								ArrayList<Message> info_messages = documentMessage.getChainedMessages();
								for (Message info_message: info_messages){
									s_logger.log(Level.INFO, info_message.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
								}
								break;
							case DEBUG:
								ArrayList<Message> debug_messages = documentMessage.getChainedMessages();
								for (Message debug_message: debug_messages){
									s_logger.log(Level.INFO, debug_message.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
								}
								break;
							}
						}
					}
				}
				catch (IndexerIOException e){
					Message msg = new Message("I0062E.TASK_ERROR_WRITE_TO_DISK_FAILED");
					msg.addArgument(document.getBatchId());
					msg.setType(IMessage.MessageType.TASK_ERROR);
					IndexerIOException ie = new IndexerIOException(msg,e.getCause());
					messages.add(new ErrorWarningOutputDocMessage(IMessage.MessageType.TASK_ERROR,ie));
					GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, ie);

					ExtendedException docMessage = new ExtendedException(e.getExtendedMessage(),e.getCause());
					messages.add(new ErrorWarningOutputDocMessage(IMessage.MessageType.ERROR,docMessage));
				}
				catch (IndexerException e){
					upsertErrorDocument(document.getUri(), e);
					messages.add(new ErrorWarningOutputDocMessage(IMessage.MessageType.ERROR,e));
				}
			}
			else if (document instanceof UpdateIndexDocument) {
				// Commit and optimize leave opType null, so no listener callback follows them.
				updateIndex();
			}
			else if (document instanceof OptimizeIndexDocument) {
				optimizeIndex();
			}
			if(opType != null){
				notifyListener(document, opType, messages);
			}
		}
		catch(IndexerException e){
			if(opType != null){
				notifyListener(document, opType, e);
			}
			throw e;
		} catch (OutOfMemoryError e) {
			OOMEShutDown.shutDown(e);
			return;
		} catch (Throwable t){
			// Anything else is wrapped with the decoded URI so listeners and callers always
			// receive an IndexerException.
			IndexerException e = new IndexerException(new Message("I0005E.CANNOT_INDEX_DOCUMENT", InyoUtil.base64ToString(document.getUri(),"UTF-8")), t);
			if(opType != null){
				notifyListener(document, opType, e);
			}
			throw e;
		}
		finally{
			this.currentDocument = null;
			this.sweepCount = 0;
			long docEndTime = System.currentTimeMillis();
			// Setting the debugIndexTime system property prints each document's processing time to
			// standard output.
			if (System.getProperty("debugIndexTime") != null){
				System.out.println("Document " + document.getUri() + " took " + (docEndTime - docStartTime) + " millis");
			}
		}
	}

	public void processBatchDeleteDocuments(LinkedList<QueuedDocument> documentList)  throws IndexerException {
		DocumentIndexerListenerInterface.OperationType opType = DocumentIndexerListenerInterface.OperationType.Delete;
		LinkedList<IOutputDocMessage>  messages = new LinkedList<IOutputDocMessage>();
		long docsStartTime = System.currentTimeMillis();
		StringBuffer documentsUrisForError = new StringBuffer();
		try{
			// Every delete counter is raised before the Lucene call, so they include documents
			// whose delete then fails.
			Term[] terms = new Term[documentList.size()];
			for (int i = 0;i<documentList.size();i++){
				BaseDocument document = documentList.get(i).getDocument();
				m_numDeletesSinceLastCommit.incrementAndGet();      
				m_totalNumDeletes.incrementAndGet(); 
				terms[i] = new Term("uri", document.getUri());
				documentsUrisForError.append(InyoUtil.base64ToString(document.getUri(), "UTF-8") + " ");
			}
			// One call deletes all URIs; listeners are told of success only after it returns, each
			// with an empty message list, which notifyListener reports as success with no message.
			indexWriter.deleteDocuments(terms);
			for (int i = 0;i<documentList.size();i++){
				BaseDocument document = documentList.get(i).getDocument();
				notifyListener(document, opType, messages);
			}
		} catch (IOException ioe) {
			// Cannot write to the disk properly
			Message msg = null; 
			if (ioe instanceof CorruptIndexException){
				msg = new Message("I0001E.COLLECTION_CORRUPTED", this.collectionId);
			}
			else{
				msg = 
					(InyoUtil.isOutOfDiskSpace(ioe)) ?
							new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
								new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
			}
			msg.setType(IMessage.MessageType.TASK_ERROR);
			GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, ioe);

			for (int i = 0;i<documentList.size();i++){
				BaseDocument document = documentList.get(i).getDocument();
				IndexerException specificException = new IndexerException(new Message("I0007E.CANNOT_REMOVE_DOCUMENT", document.getUri()), ioe);
				notifyListener(document, opType, specificException);
			}
			IndexerException generalException = new IndexerException(new Message("I0007E.CANNOT_REMOVE_DOCUMENT", documentsUrisForError.toString()), ioe);
			throw generalException;
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		} catch (OutOfMemoryError e) {
			OOMEShutDown.shutDown(e);
			return;
		} catch (Throwable t){
			for (int i = 0;i<documentList.size();i++){
				BaseDocument document = documentList.get(i).getDocument();
				IndexerException specificException = new IndexerException(new Message("I0007E.CANNOT_REMOVE_DOCUMENT", document.getUri()), t);
				notifyListener(document, opType, specificException);
			}
			IndexerException generalException = new IndexerException(new Message("I0007E.CANNOT_REMOVE_DOCUMENT", documentsUrisForError.toString()), t);
			throw generalException;
		}
		finally{
			this.sweepCount = 0;
			long docsEndTime = System.currentTimeMillis();
			if (System.getProperty("debugIndexTime") != null){
				System.out.println("Batch delete of " + documentList.size() + " documents  took " + (docsEndTime - docsStartTime) + " millis");
			}
		}
	}

	/**
	 * Does nothing when the writer is already null; after a shutdown the writer field is null, and
	 * totals are not reset as they are in closeIndexWriter.
	 */
	public synchronized void shutdown() throws IOException, IndexerValidationException{
		if (indexWriter != null) {
			if (s_logger.isLoggable(Level.FINE)){
				s_logger.fine("Closing (shutting down) index \"" + collectionNameId + "\": After " + 
						m_totalNumAdds.get() + " adds, " + m_totalNumUpdates.get() + " updates, " + 
						m_totalNumDeletes.get() + " deletes");
			}
			ConditionalPrint cp = new ConditionalPrint();
			try{
				indexWriter.shutdown();
			} catch (IndexerValidationException e){
				handleIndexerValidationException(e);
				throw e;
			}
			Level level = cp.shouldPrint(MIN_TIME_FOR_LOGGING_ACTION_MS, Level.FINE);
			if ( level != Level.OFF){
				s_logger.log(level, "Index \"" + collectionNameId + "\" shutdown took " + cp.getTotalTime() + " milliseconds");
			}
			indexWriter = null;
		}
		return;
	}

	public void setQuiesceOnClose(){
		quiesceOnClose = true;
	}

	public boolean getQuiesceOnClose(){
		return quiesceOnClose;
	}

	/**
	 * Called after each successful commit in updateIndex.
	 */
	private void notifyIndexUpdated(){
		synchronized(listeners){
			ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();
			while (iterator.hasNext()) {
				DocumentIndexerListenerInterface listener = iterator.next();
				listener.indexUpdated(collectionId);
			}
		}
	}

	/**
	 * A null exception means success, reported with no message.
	 */
	private void notifyListener(BaseDocument document, DocumentIndexerListenerInterface.OperationType operation, ExtendedException exception){
		synchronized(listeners){
			ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();
			while (iterator.hasNext()) {
				DocumentIndexerListenerInterface listener = iterator.next();
				if(exception == null)
					listener.documentOperationSuccessful(collectionId, document, operation, null); 
				else
					listener.documentOperationFailed(collectionId, document, operation, new ErrorWarningOutputDocMessage(exception));
			}
		}
	}

	/**
	 * Each message is sent to each listener, so one document can yield several callbacks. Example:
	 * messages [INFO, ERROR] give every listener one success and one failure. TASK_ERROR, ERROR
	 * and EXCEPTION count as failures. A null or empty list gives each listener a single success.
	 */
	private void notifyListener(BaseDocument document, DocumentIndexerListenerInterface.OperationType operation, LinkedList<IOutputDocMessage> messages){
		synchronized(listeners){
			if ((messages != null) && messages.size() > 0) {
				Iterator<IOutputDocMessage> it = messages.iterator();
				while (it.hasNext()){
					IOutputDocMessage documentMessage = it.next();
					IMessage.MessageType type = documentMessage.getType();
					ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();
					while (iterator.hasNext()) {
						DocumentIndexerListenerInterface listener = iterator.next();
						if(type == IMessage.MessageType.TASK_ERROR ||
								type == IMessage.MessageType.ERROR ||
								type == IMessage.MessageType.EXCEPTION)
							listener.documentOperationFailed(collectionId, document, operation, documentMessage);
						else
							listener.documentOperationSuccessful(collectionId, document, operation, documentMessage);
					}
				}
			}
			else {
				ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();
				while (iterator.hasNext()) {
					DocumentIndexerListenerInterface listener = iterator.next();
					listener.documentOperationSuccessful(collectionId, document, operation, null); 
				}
			}
		}
	}

	private IndexWriterConfig prepareIndexerConfig() throws IOException {
		// APPEND opens the existing index and fails if none exists, so createIndex must have run
		// for the directory first.
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_31, analyzer).setOpenMode(IndexWriterConfig.OpenMode.APPEND).setIndexDeletionPolicy(snapshotDeletionPolicy);

		iwc.setSimilarity(createSpecialSimilarity());

		iwc.setMaxBufferedDocs(collectionConfiguration.getMaxBufferedDocs());
		// Keep the buffered delete terms limit in step with maxBufferedDocs
		iwc.setMaxBufferedDeleteTerms(collectionConfiguration.getMaxBufferedDocs());

		// The buffer size is truncated to whole megabytes.
		iwc.setRAMBufferSizeMB(collectionConfiguration.getBufferSize().intValue());

		CustomLogByteSizeMergePolicy mergePolicy = new CustomLogByteSizeMergePolicy(collectionConfiguration.getMinDeletePercentageForMergeDeletes());

		mergePolicy.setMaxMergeDocs(collectionConfiguration.getMaxMergeDocs());
		mergePolicy.setMergeFactor(collectionConfiguration.getMergeFactor());
		mergePolicy.setUseCompoundFile(collectionConfiguration.getUseCompoundFile());

		// Critical indexing uses its own smaller-merge limit for normal merges, while forced
		// merges always use the regular maximum.
		if (collectionConfiguration.getCriticalIndexing()){
			mergePolicy.setMaxMergeMB(collectionConfiguration.getCriticalIndexingMaxMergeMB().intValue());
			if (s_logger.isLoggable(Level.FINE)){
				s_logger.fine("criticalIndexing is 'true': setting MaxMergeMB to: " + collectionConfiguration.getCriticalIndexingMaxMergeMB());
			}
		}
		else{
			mergePolicy.setMaxMergeMB(collectionConfiguration.getMaxMergeMB().intValue());
		}
		mergePolicy.setMinMergeMB(collectionConfiguration.getMinMergeMB().floatValue());
		mergePolicy.setMaxMergeMBForForcedMerge(collectionConfiguration.getMaxMergeMB().intValue());

		iwc.setMergePolicy(mergePolicy);
		this.mergeScheduler = new CustomConcurrentMergeScheduler(this.collectionId);
		// The setters throw IllegalArgumentException for values they reject; the fallback applies
		// the system defaults, setting the thread count first.
		try{
			mergeScheduler.setMaxMergeCount(collectionConfiguration.getMaxMergeCount());
			mergeScheduler.setMaxThreadCount(collectionConfiguration.getMaxMergeThreadCount());
		}catch( IllegalArgumentException iae){
			// fall back to the default values of both settings
			try{
				Integer defaultMaxMergeThreadCount  = (Integer) CFG.System().getMetadata(PropertyFactory.systemProperty(PropertyFactory.Properties.maxMergeThreadCount.name()), false).getDefaultValue();
				Integer defaultMaxMergeCount  = (Integer) CFG.System().getMetadata(PropertyFactory.systemProperty(PropertyFactory.Properties.maxMergeCount.name()), false).getDefaultValue();
				mergeScheduler.setMaxThreadCount(defaultMaxMergeThreadCount);
				mergeScheduler.setMaxMergeCount(defaultMaxMergeCount);
				s_logger.warning("maxMergeCount (" + collectionConfiguration.getMaxMergeCount() + ") and maxMergeThreadCount (" + collectionConfiguration.getMaxMergeThreadCount() + ") are not valid: " + iae.getMessage() + 
						"\nUse defaults (" + defaultMaxMergeCount + ", " + defaultMaxMergeThreadCount + ") instead."); 
			}catch(ValidationException e){
				;
				// just quietly ignore if the default is invalid
			}
		}

		iwc.setMergeScheduler(mergeScheduler);

		return iwc;
	}

	private SpecialSimilarity createSpecialSimilarity() {

		// Length normalization settings for SpecialSimilarity are read from the collection
		// configuration at each open.
		int sweetSpotLength = collectionConfiguration.getSweetSpotLength();
		float sweetSpotMinValue = collectionConfiguration.getSweetSpotMinValue();
		float sweetSpotMaxValue = collectionConfiguration.getSweetSpotMaxValue();

		return new SpecialSimilarity(sweetSpotLength, sweetSpotMinValue, sweetSpotMaxValue);
	}

	private final static int PRIME_NUMBER = 37;
	/**
	 * Base-37 polynomial over signed bytes; int overflow wraps. Example: {1, 2} gives (0 * 37 + 1)
	 * * 37 + 2 = 39, and a byte 0xFF adds -1. Shared with upsertDocument so both map a key to the
	 * same bit.
	 */
	public static int hashCode(byte[] arr, int len){
		int ret = 0;

		for (int i = 0; i < len; i++) {
			ret = ret * PRIME_NUMBER + arr[i];
		}
		return ret;
	}


	private int populateBitSet() {
		int numDocs = 0;
		// Always starts from an empty bit set, so bits left from a previous open or from deleted
		// documents are dropped.
		m_docs = new MyBitSet(indexUpdateBitSetSize);
		SearchableImpl searchable = null;
		try {
			// A separate searchable is opened just to read the existing keys, and it is destroyed
			// in the finally block.
			searchable = SearchableFactory.getInstance().createSearchable(collectionId);
			if (searchable!=null) {
				IndexSearcher searcher = searchable.getTextIndexSearcher();
				TermPositions positions = searcher.getIndexReader().termPositions(Constants.BINARY_KEY_TERM);
				byte[] resBuffer = new byte[256];
				while (positions.next()){
					// Only documents whose key term occurs once and carries a payload are counted.
					// The order matters: nextPosition must run before isPayloadAvailable and
					// getPayload are valid.
					if ((positions.freq() == 1) && 
							(positions.nextPosition() >= 0) && 
							positions.isPayloadAvailable()){
						int len = positions.getPayloadLength();
						// Lucene's getPayload allocates a new array when the 256-byte buffer is
						// too small, so longer payloads still hash correctly.
						byte[] buff = positions.getPayload(resBuffer, 0);

						int hashVal = hashCode(buff, len);
						if (hashVal < 0){
							hashVal = -hashVal; 
						}
						hashVal = Math.abs(hashVal % indexUpdateBitSetSize);
						m_docs.set(hashVal);
						numDocs++;
					}
				}
			} 
		} catch (IOException e) {
			//Cannot get document count
			ExtendedException ex = new ExtendedException(e);
			s_logger.log(Level.SEVERE,"Error details: " + ex.getFormattedText(true));
			// Dropping the bit set makes every later upsert an update, which stays correct at the
			// cost of a delete lookup per document.
			m_docs = null;
		} catch (SearchableInstantiationException e) {
			//Cannot create search service
			s_logger.log(Level.SEVERE,"Error details: " + e.getFormattedText(true));
			m_docs = null;
		} finally {
			if (searchable != null) {
				try {
					searchable.destroy();
				} catch (IOException e) {
					s_logger.log(Level.SEVERE, "Error on destroying searchable: " +
							ExtendedException.getFormattedText(e));
				}
			}
		}
		return numDocs;
	}

	private synchronized void openIndex() throws IndexerException, IOException {
		// Set on each open so the first closeIndex tries a deletions merge before closing.
		doForceDeletes = true;
		long startTime=System.currentTimeMillis();
		// The analyzer must exist before prepareIndexerConfig, which passes it to the writer
		// configuration.
		analyzer = new PostTokenizeAnalyzer();

		try {

			String indexDirPath = ((CollectionOnly)collectionConfiguration).getTextDataPath();
			snapshotDeletionPolicy = new SnapshotDeletionPolicy(new ExpirationTimeDeletionPolicy());
			IndexWriterConfig config = prepareIndexerConfig();

			File dirPathFile = new File(indexDirPath);
			// A missing text data directory is recorded as a TASK_ERROR and thrown before any
			// writer is created.
			if(!dirPathFile.exists())
			{
				Message msg = new Message("G0354E.DIRECTORY_NOT_EXIST");
				msg.addArgument(indexDirPath);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				IndexerException e = new IndexerException(msg);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
				throw e;
			}
			indexWriter = new IndexWriterContainer(indexDirPath, config);

			// record the server version and update date in the collection configuration
			{
				// Writes the server version, then the update date, to the collection
				// configuration. bDateUpdate marks that the version write succeeded, so only a
				// date-write failure whose text contains "Bad file descriptor" is logged at FINER
				// and ignored; any other IOException goes to the IOException handler, which closes
				// the writer.
				boolean bDateUpdate = false;
				try{
					CFG.CollectionOnly(new File(collectionId)).setServerUpdateVersion(
							VersionUtils.getServerVersion());
					bDateUpdate = true;
					CFG.CollectionOnly(new File(collectionId)).setUpdateDate(Calendar.getInstance().getTimeInMillis());
				}catch(IOException ex){
					if((bDateUpdate==true) && ExtendedException.getFormattedText(ex).contains("Bad file descriptor")){
						if(s_logger.isLoggable(java.util.logging.Level.FINER)){
							s_logger.log(java.util.logging.Level.FINER, "Failure updating Date in " + collectionId + " collectionConfiguration.xml file: " + ExtendedException.getFormattedText(ex));
						}
					}
					else{
						throw ex;
					}
				}
			}
			// Runs after the writer is open; the number of keys found is logged with the open
			// time.
			int numDocs = populateBitSet();
			long totalTime = System.currentTimeMillis()-startTime;
			s_logger.log(Level.INFO, "Opening index \"" + collectionNameId + "\" (" + numDocs + " docs) took " + totalTime + " milliseconds");
		} catch (RuntimeException e){
			Message msg = new Message("I0003E.CANNOT_CREATE_INDEXER");
			msg.addArgument(collectionId);
			// After a runtime failure an opened writer is closed without waiting for merges before
			// the error is wrapped.
			if (indexWriter != null){
				indexWriter.close(false);
			}
			throw new IndexerException(msg,e);
		}
		catch (CorruptIndexException e) {
			// Index is corrupted
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(collectionId);
			msg.setType(IMessage.MessageType.TASK_ERROR);
			GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
			throw new IndexerException(msg, new ExtendedException(msg,e));
		} catch (IOException e) {
			// Cannot write to the disk properly
			Message msg = 
				(InyoUtil.isOutOfDiskSpace(e)) ?
						new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
							new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);

				msg = new Message("I0003E.CANNOT_CREATE_INDEXER");
				msg.addArgument(collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);

				// The writer is closed without waiting for merges so a failed open does not leave
				// it open.
				if (indexWriter != null){
					indexWriter.close(false);
				}
				throw new IndexerException(msg,e);

		} catch (InterruptedException e) {
			// Cannot create indexer
			Message msg = new Message("I0003E.CANNOT_CREATE_INDEXER");
			msg.addArgument(collectionId);
			// An interrupted open also closes any writer already created.
			if (indexWriter != null){
				indexWriter.close(false);
			}
			throw new IndexerException(msg, e);
		}

	}

	/**
	 * On success it logs, clears indexWriterUsed and resets the totals. On an IOException it
	 * records a task error and then aborts the writer; the close error is thrown if the abort
	 * succeeds, otherwise the abort's own error replaces it.
	 */
	private void closeIndexWriter(boolean waitForMerges) throws IndexerException {
		IndexerException ex = null;
		try {
			s_logger.info("Closing index \"" + collectionNameId + "\": Waiting for merges=" + waitForMerges + ", after " + 
					m_totalNumAdds.get() + " adds, " + m_totalNumUpdates.get() + " updates, " + 
					m_totalNumDeletes.get() + " deletes");

			ConditionalPrint cp = new ConditionalPrint();
			indexWriter.close(waitForMerges);
			s_logger.info("Index \"" + collectionNameId + "\" close took " + cp.getTotalTime() + " milliseconds");
			indexWriterUsed = false;
			resetTotalCount();
			return;
		} catch (IOException e) {
			// An IOException whose text contains "Cannot overwrite:" after its first character is
			// treated as a completed close; the totals and indexWriterUsed are left unchanged.
			if (e.toString().indexOf("Cannot overwrite:")>0)
				return;
			Message mesg = null;
			if (e instanceof CorruptIndexException)
				mesg = new Message("I0001E.COLLECTION_CORRUPTED", this.collectionId);
			else
				mesg =
					(InyoUtil.isOutOfDiskSpace(e)) ?
							new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
								new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				mesg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, mesg, e);

				mesg = new Message("I0006E.CANNOT_CLOSE_INDEX");
				mesg.addArgument(collectionId);
				ex = new IndexerException(mesg,e);
		}
		catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
		// Closing failed: abort the index writer
		try {
			if (s_logger.isLoggable(Level.FINE))
				s_logger.fine("Aborting index \"" + this.collectionId + "\"");
			this.indexWriter.abort();

		} catch (IOException x) {
			Message msg = new Message("I0006E.CANNOT_CLOSE_INDEX");
			msg.addArgument(collectionId);
			ex = new IndexerException(msg,x);
			s_logger.log(Level.SEVERE,ex.getFormattedText(true));
			throw ex;
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
		throw ex;
	}

	/**
	 * Applies the configured maximum merge size to the live merge policy; outside critical
	 * indexing it also calls maybeMerge so the writer can pick merges under the new limit.
	 */
	public void updateMaxMergeMB() throws IndexerException {
		boolean criticalIndexing = collectionConfiguration.getCriticalIndexing();
		LogByteSizeMergePolicy lmp = null;
		try {
			lmp = (LogByteSizeMergePolicy)indexWriter.getLocalIndexWriter().getConfig().getMergePolicy();
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
		if (criticalIndexing) {
			lmp.setMaxMergeMB(collectionConfiguration.getCriticalIndexingMaxMergeMB().intValue());
			if (s_logger.isLoggable(Level.FINE))
				s_logger.fine(this.collectionId + ": criticalIndexing was changed to 'true': setting MaxMergeMB to: " + collectionConfiguration.getCriticalIndexingMaxMergeMB());
		} else {
			lmp.setMaxMergeMB(collectionConfiguration.getMaxMergeMB().intValue());
			if (s_logger.isLoggable(Level.FINE))
				s_logger.fine(this.collectionId + ": criticalIndexing was changed to 'false': setting MaxMergeMB to: " + collectionConfiguration.getMaxMergeMB());
		}
		if (!criticalIndexing) {
			try {
				indexWriter.getLocalIndexWriter().maybeMerge();
				if (s_logger.isLoggable(Level.FINE))
					s_logger.fine(this.collectionId + ":triggering 'maybeMerge' ");
			} catch (IOException e) {
				Message mesg = null;
				if (e instanceof CorruptIndexException)
					mesg = new Message("I0001E.COLLECTION_CORRUPTED", this.collectionId);
				else 
					mesg = 
						(InyoUtil.isOutOfDiskSpace(e)) ?
								new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
									new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
					mesg.setType(IMessage.MessageType.TASK_ERROR);
					GlobalSystem.getSingleInstance().setTaskError(collectionId, mesg, e);
					// Only the message text is kept; the original exception is not attached as the
					// cause.
					throw new IndexerException(e.getMessage());
			}
			catch (Exception e) {
				throw new IndexerException(e.getMessage());
			}
		}

	}

	/**
	 * Returns true once the writer is closed, or false when this call started a deletions merge
	 * instead. Example: outside critical indexing, after a commit, with 2 merges running
	 * system-wide and 3 allowed, the call starts maybeMerge and forceMergeDeletes(false), clears
	 * doForceDeletes and returns false; the next call closes.
	 */
	public synchronized boolean closeIndex(boolean waitForMerges, boolean immediately) throws IndexerException {
		boolean indexClosed = false;
		try {

			LogByteSizeMergePolicy lmp = (LogByteSizeMergePolicy)indexWriter.getLocalIndexWriter().getConfig().getMergePolicy();
			boolean criticalIndexing = false;
			if (collectionConfiguration.getCriticalIndexing()) {
				lmp.setMaxMergeMB(collectionConfiguration.getCriticalIndexingMaxMergeMB().intValue());
				criticalIndexing = true;
				if (s_logger.isLoggable(Level.FINE))
					s_logger.fine(this.collectionId + ":criticalIndexing is 'true': MaxMergeMB is : " + collectionConfiguration.getCriticalIndexingMaxMergeMB());
			} else {
				lmp.setMaxMergeMB(collectionConfiguration.getMaxMergeMB().intValue());
			}
			boolean shouldCloseIndex = true;
			// immediately = true or critical indexing always goes straight to closing.
			if (!criticalIndexing && doForceDeletes && !immediately){
				int numberOfConcurrentMerges = GlobalSystem.getSingleInstance().getIndexManager().getDocumentIndexer().getNumberOfConcurrentMerges();
				int numberOfAllowedConcurrentMerges = CFG.System().getMaxMergeLoadForPurgingDeletions();
				if ( numberOfConcurrentMerges <= numberOfAllowedConcurrentMerges ) {
					shouldCloseIndex = false;
					try {
						this.doForceDeletes = false;
						indexWriter.getLocalIndexWriter().maybeMerge();
						// With false it does not wait for the merges, so the call returns while
						// they run.
						indexWriter.getLocalIndexWriter().forceMergeDeletes(false);
						if (s_logger.isLoggable(Level.FINE))
							s_logger.fine(this.collectionId + ":forceMergeDeletes was triggered");
					} catch (IOException e) {
						Message mesg = null;
						if (e instanceof CorruptIndexException)
							mesg = new Message("I0001E.COLLECTION_CORRUPTED", this.collectionId);
						else 
							mesg = 
								(InyoUtil.isOutOfDiskSpace(e)) ?
										new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
											new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
							mesg.setType(IMessage.MessageType.TASK_ERROR);
							GlobalSystem.getSingleInstance().setTaskError(collectionId, mesg, e);

							mesg = new Message("I0006E.CANNOT_CLOSE_INDEX");
							mesg.addArgument(collectionId);
							mesg.setType(IMessage.MessageType.TASK_ERROR);
							throw new IndexerException(mesg,e);
					}
				}
			}
			if (shouldCloseIndex) {
				try{
					// Removes index files no commit point refers to; a failure is only logged and
					// closing continues.
					this.indexWriter.getLocalIndexWriter().deleteUnusedFiles(); 
				}
				catch(IOException e)
				{
					s_logger.log(Level.SEVERE,ExtendedException.getFormattedText(e, true));
				}
				try{
					this.closeIndexWriter(waitForMerges);
					indexClosed = true;
				} catch (IndexerException e) {
					// Closing failed: remove the version lock files
					cleanWdg();
					throw e;
				}
			}            
		} catch (AlreadyClosedException e){
			s_logger.warning( "AlreadyClosedException when trying to close indexer for collection: " + collectionId + ". Details: " + ExtendedException.getFormattedText(e));
			// if the indexWriter is already closed, just break out normally.
			return true;
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
		return indexClosed;
	}

	/**
	 * Commits first; a commit failure is logged and optimization still runs. The state moves to
	 * Optimize and always ends at FinishedOptimize; an optimize IOException is recorded as a task
	 * error, and the method never throws.
	 */
	private void optimizeIndex() {
		try {
			updateIndex();
		} catch(IndexerException e) {
			Message msg = new Message("I0048E.CANNOT_OPTIMIZE_INDEX");
			msg.addArgument(this.collectionId);
			ExtendedException ee = new ExtendedException(msg,e);
			s_logger.log(Level.SEVERE,ee.getFormattedText(true));
		}
		try {
			setState(IndexerStateFSM.IndexerState.Optimize);
			if (s_logger.isLoggable(Level.FINE)){
				s_logger.fine("Optimizing index \"" + collectionNameId + "\"");
			}
			ConditionalPrint cp = new ConditionalPrint();
			indexWriter.optimize();
			Level level = cp.shouldPrint(MIN_TIME_FOR_LOGGING_ACTION_MS, Level.FINE);
			if ( level != Level.OFF ){
				s_logger.log(level, "Index \"" + collectionNameId + "\" optimize took " + cp.getTotalTime() + " milliseconds");
			}
			if (s_logger.isLoggable(Level.FINE)) {
				printIndexInfo();
			}
		} catch (IOException e) {
			Message msg = null;
			if (e instanceof CorruptIndexException)
				msg = new Message("I0001E.COLLECTION_CORRUPTED", this.collectionId);
			else 
				msg = 
					(InyoUtil.isOutOfDiskSpace(e)) ?
							new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
								new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);

				msg = new Message("I0048E.CANNOT_OPTIMIZE_INDEX");
				msg.addArgument(this.collectionId);
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
		}
		setState(IndexerStateFSM.IndexerState.FinishedOptimize);
	}

	protected void printIndexInfo() {
		try {
			if (s_logger.isLoggable(Level.FINE)) {
				// Reads statistics straight from the text data directory, outside the writer.
				DumpIndexTool.IndexInfo info = DumpIndexTool.getIndexInfo(((CollectionOnly)collectionConfiguration).getTextDataPath());
				StringBuffer strBuf = new StringBuffer();
				strBuf.append("Index information for " + this.collectionNameId + ":\n");
				strBuf.append("Num docs: " + info.getNumDocs() + "\n");
				strBuf.append("Num deleted docs: " + info.getNumDeleted() + "\n");
				// The deletion rate is shown as a truncated whole percent, for example 0.257 shows
				// as 25%.
				strBuf.append("Deletion rate: " + ((int) ((info.getDeletionRate() * 100.0))) + "%\n");
				strBuf.append("Number of files in FOLDER: " + info.getFullFolderNumFiles() + "\n");
				strBuf.append("Total size of files in FOLDER: " + info.getFullFolderSize() + " bytes (" + (info.getFullFolderSize()/1024L/1024L) + " MB)\n");
				strBuf.append("Version: " + info.getVersion() + "\n");
				strBuf.append("Timestamp: " + info.getTimestamp() + "\n");
				strBuf.append("Generation: " + info.getGeneration() + "\n");
				strBuf.append("Segments file name: " + info.getSegmentsFileName() + "\n");
				strBuf.append("Number of files in COMMIT POINT: " + info.getFiles().size() + "\n");
				strBuf.append("Total size of files in COMMIT POINT: " + info.getTotalSize() + " bytes (" + (info.getTotalSize()/1024L/1024L) + " MB)\n");
				
				// Pads each name to 15 characters; longer names are appended whole, which shifts
				// that row's size column.
				int WIDTH = 15;
				printStringAlignLeft(strBuf, "File Name", WIDTH);
				strBuf.append("File Size (bytes)\n");
				printStringAlignLeft(strBuf, "---------", WIDTH);
				strBuf.append("-----------------\n");
				
				for (DumpIndexTool.FileInfo file : info.getFiles()) {
					printStringAlignLeft(strBuf, file.getName(), WIDTH);
					strBuf.append(file.length() + "\n");
				}
				s_logger.fine(strBuf.toString());
			}
		} catch (IOException e) {
			s_logger.warning(ExtendedException.getFormattedText(e));
		} 
	}
	
	/**
	 * Appends str followed by spaces until width characters have been written; nothing is added
	 * when str is already that long.
	 */
	private static void printStringAlignLeft(StringBuffer strBuf, String str, int width) {
		strBuf.append(str);
		for (int i=str.length(); i<width; i++) {
			strBuf.append(' ');
		}
	}

	/**
	 * Commits the writer, which runs the deletion policy's onCommit, and records the update date.
	 * It triggers a merge when deletes occurred since the last commit, resets those counters and
	 * finally notifies listeners. On any failure the counters stay and listeners are not notified.
	 */
	public void updateIndex() throws IndexerException {
		try {
			// Set first, so even a failed commit leaves the next closeIndex trying a deletions
			// merge.
			this.doForceDeletes = true;

			if (s_logger.isLoggable(Level.FINE))
				s_logger.fine("Committing index \"" + collectionNameId + "\": After " + 
						m_numAddsSinceLastCommit.get() + " adds, " + m_numUpdatesSinceLastCommit.get() + " updates, " + 
						m_numDeletesSinceLastCommit.get() + " deletes (calculated since last commit).");

			ConditionalPrint cp = new ConditionalPrint();
			LogByteSizeMergePolicy lmp = (LogByteSizeMergePolicy)indexWriter.getLocalIndexWriter().getConfig().getMergePolicy();
			boolean criticalIndexing = collectionConfiguration.getCriticalIndexing();
			// Reapplies the merge limit before each commit so a configuration change of critical
			// indexing takes effect without reopening.
			if (criticalIndexing) {
				lmp.setMaxMergeMB(collectionConfiguration.getCriticalIndexingMaxMergeMB().intValue());
				if (s_logger.isLoggable(Level.FINE))
					s_logger.fine(this.collectionId + ": criticalIndexing was changed to 'true': setting MaxMergeMB to: " + collectionConfiguration.getCriticalIndexingMaxMergeMB());
			} else {
				lmp.setMaxMergeMB(collectionConfiguration.getMaxMergeMB().intValue());
				if (s_logger.isLoggable(Level.FINE))
					s_logger.fine(this.collectionId + ": criticalIndexing was changed to 'false': setting MaxMergeMB to: " + collectionConfiguration.getMaxMergeMB());
			}

			indexWriter.commit();
			// This runs after the commit, so an IOException here is reported as an indexing I/O
			// task error although the commit itself succeeded.
			CFG.CollectionOnly(new File(collectionId)).setUpdateDate(Calendar.getInstance().getTimeInMillis());
			Level level = cp.shouldPrint(MIN_TIME_FOR_LOGGING_ACTION_MS, Level.FINE);
			if ( level != Level.OFF ){
				s_logger.log(level, "Index \"" + collectionNameId + "\" commit took " + cp.getTotalTime() + " milliseconds");
			}
			if (s_logger.isLoggable(Level.FINE)) {
				printIndexInfo();
			}
			if (m_numDeletesSinceLastCommit.get() != 0) {
				indexWriter.getLocalIndexWriter().maybeMerge();
				if (s_logger.isLoggable(Level.FINE))
					s_logger.fine(this.collectionId + ":triggering 'maybeMerge' after deletion of documents...");
			}

			// Runs after the merge check, which needs the delete count from before the reset.
			resetCountSinceLastCommit();
		} catch (CorruptIndexException e) {
			// Index is corrupted
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(collectionId);
			msg.setType(IMessage.MessageType.TASK_ERROR);
			GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);
			throw new IndexerException(msg, new ExtendedException(msg,e));
		} catch (IOException e) {
			// Cannot write to the disk properly
			Message msg = 
				(InyoUtil.isOutOfDiskSpace(e)) ?
						new Message("I0069E.TASK_ERROR_DISK_SPACE_SHORTAGE", this.collectionId) :
							new Message("I0068E.TASK_ERROR_IO_EXCEPTION", this.collectionId);
				msg.setType(IMessage.MessageType.TASK_ERROR);
				GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, e);

				throw new IndexerException(msg,new ExtendedException(msg, e));
		} catch (IndexerValidationException e){
			handleIndexerValidationException(e);
			throw e;
		}
		notifyIndexUpdated();
	}


	private void resetCountSinceLastCommit() {
		m_numAddsSinceLastCommit.set(0);
		m_numUpdatesSinceLastCommit.set(0);
		m_numDeletesSinceLastCommit.set(0);
	}

	private void resetTotalCount() {
		m_totalNumAdds.set(0);
		m_totalNumDeletes.set(0);
		m_totalNumUpdates.set(0);
	}

	protected boolean isIndexWriterUsed() {
		return indexWriterUsed;
	}

	/**
	 * A value from "0" to "9999" for the "_seed" field.
	 */
	private String getSeed(){
		return Integer.toString(randGen.nextInt(10000));
	}

	/**
	 * Returns the merge scheduler's number of merges, or 0 if there is no merge scheduler.
	 */
	public int getNumMerges(){
		return mergeScheduler != null ? mergeScheduler.getNumMerges() : 0;
	}

	/**
	 * Deletes the lock file of every entry in the shared map, logging each failure; the entries
	 * themselves remain in the map.
	 */
	private void cleanWdg(){
		Collection<IndexVersionLock> wdg = wdgs.values();
		Iterator<IndexVersionLock> iterator = wdg.iterator();
		while (iterator.hasNext()) {
			IndexVersionLock next = iterator.next();
			try {
				next.getVersionLockerFile().delete();
			} catch (Exception e) {
				s_logger.log(Level.SEVERE,"Failed to remove expired versionLockerFile: " + next.getVersionLockerFile().getAbsolutePath());
			} 
		}
	}

	/**
	 * Keeps each file named after a live commit's version plus ".wdg" and deletes any other .wdg
	 * file at least 24 hours old. Example: with commits 5 and 6, "5.wdg" and "6.wdg" stay, and a
	 * "3.wdg" last changed 25 hours ago is deleted.
	 */
	private void cleanWdg(List<? extends IndexCommit>  commits, long currTime){
		try{
			ArrayList al = new ArrayList();
			for (int i = 0; i <commits.size(); i++){
				al.add(commits.get(i).getVersion() + ".wdg");
			}
			// Without the "pp" system property the collection id is used as a path relative to the
			// working directory, and with it the text data path; onCommit uses the same choice for
			// new lock files.
			String path = System.getProperty("pp") == null ? this.collectionId : this.textPath;
			// listFiles returns null when the path is not a readable directory; the loop then
			// throws and the catch logs a warning.
			File[] files = new File(path).listFiles(); 
			for (File file: files){
				if (!file.isDirectory()){
					String fName = file.getName();
					if ( fName!= null && fName.endsWith(".wdg") && !al.contains(fName)){
						if (currTime - file.lastModified() >= WDG_TTL_MS){
							file.delete();
						}
					}
				}
			}
		}catch(Exception e){
			s_logger.log(Level.WARNING,"Failure occurred cleaning up orphaned .wdg files: " + e.getMessage());	
		}
	}
	public final class ExpirationTimeDeletionPolicy implements IndexDeletionPolicy {

		/**
		 * Deletes nothing at startup. The first orphan scan time is set 11 of the 12 hours back,
		 * so the first scan happens on the first commit about one hour later.
		 */
		public void onInit(List<? extends IndexCommit>  commits){
			if (cleanWdgLast == 0){
				cleanWdgLast = System.currentTimeMillis() - WDG_CHECK_FREQ_MS*11/12;
			}
		}

		/**
		 * Marks all but the newest commit point for removal and deletes marked commit points
		 * whose version lock file is no longer in use after the idle timeout.
		 */
		public void onCommit(List<? extends IndexCommit>  commits) {
			// The commit list runs oldest first. Each older commit is first marked with a new lock
			// file; on later commits, once its lock is past its expiration time by more than
			// idleCommitPointTimeoutMS, a readable lock file lets the commit be deleted, otherwise
			// the lock is rewritten and its expiration restarted.
			IndexCommit indexCommit = null;
			long currTime = System.currentTimeMillis();
			if (currTime - cleanWdgLast > WDG_CHECK_FREQ_MS){
				cleanWdg(commits, currTime);
				cleanWdgLast = currTime;
			}
			try{
				if (s_logger.isLoggable(Level.FINE)){
					// The newest commit is the last entry, and the loop below stops before it, so
					// the current commit is never marked or deleted.
					indexCommit = commits.get(commits.size()-1);
					s_logger.log(Level.FINE, "onCommit called for collection: " + collectionId + ". Received " + commits.size() + " commit points. " +
							(indexCommit != null ? "Newest version=" + indexCommit.getVersion()  +
									", created=" +  XMLLogRecordFormatter.getISO8601Date(indexCommit.getTimestamp()) : ""));
				}
				for (int i = 0; i< commits.size() - 1; i++){
					indexCommit = (IndexCommit) commits.get(i);

					if (!previouslyMarkedForRemoval(indexCommit)){
						// The lock is registered only after its file is written, so a commit whose
						// file cannot be written is tried again on the next commit.
						IndexVersionLock indexVersionLock = new IndexVersionLock(System.getProperty("pp") == null ? collectionId : textPath, indexCommit.getVersion());
						try {
							indexVersionLock.writeToFile();
							markForRemoval(indexCommit, indexVersionLock);
							if (s_logger.isLoggable(Level.FINE)) {
								s_logger.log(Level.FINE,"versionLockerFile created: " + indexVersionLock.getVersionLockerFile().getAbsolutePath());
							}
						} catch (Exception e) {
							s_logger.log(Level.WARNING,"versionLockerFile cannot be created " + indexVersionLock.getVersionLockerFile().getAbsolutePath() + ": " + ExtendedException.getFormattedText(e));
						}                            
					}

					else{
						IndexVersionLock indexVersionLock = wdgs.get(indexCommit.getVersion());
						boolean fileExists = false;
						long currentTime = System.currentTimeMillis();
						// Example with the default 300,000 ms timeout and an expiration time T: a
						// commit at T + 200,000 leaves the commit alone, while a commit at T +
						// 301,000 checks the lock file.
						if (indexVersionLock != null && indexVersionLock.isExpiredCandidate() && currentTime-indexVersionLock.getExpirationTime() > idleCommitPointTimeoutMS){                        	
							fileExists = indexVersionLock.isFileReadable();
							if (fileExists) {
								indexVersionLock.setExpired(true);
								try{
									indexCommit.delete();
									if (s_logger.isLoggable(Level.FINE)) {
										s_logger.log(Level.FINE,"versionLockerFile not in use by searcher, disposing the index version: " + indexCommit.getVersion() + ". Details: "  + indexVersionLock.toString());
									}
								}catch (Exception e) {
									s_logger.log(Level.SEVERE,"Failed to delete version: " + indexCommit.getVersion() + " " + indexVersionLock.toString() +  ": " + ExtendedException.getFormattedText(e));
								}finally{
									// The map entry and lock file are dropped even when the delete
									// throws, so a failed deletion is marked again with a fresh
									// lock on a later commit.
									wdgs.remove(Long.valueOf(indexVersionLock.getVersion()));
									try {
										indexVersionLock.getVersionLockerFile().delete();
									} catch (Exception e) {
										s_logger.log(Level.SEVERE,"Failed to remove expired versionLockerFile: " + indexVersionLock.getVersionLockerFile().getName()  + " " + indexVersionLock.toString() +  ": " + ExtendedException.getFormattedText(e));
									} 
								}
							} 
							else {
								if (s_logger.isLoggable(Level.FINE)) {
									s_logger.log(Level.FINE,"versionLockerFile in use by searcher: " + indexVersionLock.getVersionLockerFile().getName() + ". Details: " + indexVersionLock.toString());
								}
								try {
									indexVersionLock.writeToFile();
									indexVersionLock.resetExpirationTime();
									if (s_logger.isLoggable(Level.FINE)) {
										s_logger.log(Level.FINE,"versionLockerFile re-created: " + indexVersionLock.getVersionLockerFile().getAbsolutePath());
									}
								} catch (Exception ex) {
									s_logger.log(Level.WARNING,"versionLockerFile cannot be created " + indexVersionLock.getVersionLockerFile().getAbsolutePath() + " " + indexVersionLock.toString() +  ": " + ExtendedException.getFormattedText(ex));
								}
								// Warns once the lock has stayed in use for more than 600,000 ms,
								// ten minutes from its creation.
								if ((currentTime-indexVersionLock.getCreationTime() > 600000)) {
									s_logger.log(Level.WARNING,"versionLockerFile in use by searcher above 10 min: " + indexVersionLock.getVersionLockerFile().getName() + ". Details: " + indexVersionLock.toString());
								}
							}
						}                         
					}
				}
			}
			catch(Exception e){
				// Any unexpected exception stops handling the remaining commits for this call; the
				// commit being handled is named in the log.
				if (indexCommit != null){
					s_logger.log(Level.SEVERE,"Commit deletion failed, version: " + indexCommit.getVersion() + ": " + ExtendedException.getFormattedText(e));
				}
			}
		}

		/**
		 * A commit counts as marked when its version is a key of the shared map.
		 */
		private boolean previouslyMarkedForRemoval(IndexCommit commit){
			return wdgs.containsKey(commit.getVersion());
		}




		/**
		 * Flags the lock as an expiry candidate and registers it under the commit's version, which
		 * later onCommit calls check before deleting.
		 */
		private void markForRemoval(IndexCommit indexCommit, IndexVersionLock indexVersionLock) {
			indexVersionLock.setExpiredCandidate(true);
			wdgs.put(indexCommit.getVersion(), indexVersionLock);
		}
	}
}
