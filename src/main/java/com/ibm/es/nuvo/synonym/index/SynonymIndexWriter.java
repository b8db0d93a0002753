/*
 * Keeps a Lucene index of synonym groups, one document per group, that callers open through the
 * static open methods and must finish with close. Adding a group stores each synonym twice: once
 * as the raw text and once as a normalized, whitespace-tokenized term used for lookup. Each group
 * also gets a first-token "starts" entry, repeated once per token of the longest synonym with that
 * first token. Reads go through a fresh SynonymIndexReader each time, while writes share one
 * IndexWriter guarded by the indexPath monitor. Removal closes and reopens that writer so a
 * writable IndexReader can delete the document.
 */
package com.ibm.es.nuvo.synonym.index;

import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.synonym.factory.InternalSynonymGroup;
import com.ibm.es.nuvo.synonym.factory.InternalSynonymGroups;
import com.ibm.es.nuvo.synonym.factory.SynonymGroupsSAXParseException;
import com.ibm.es.nuvo.tokenizer.TokenizerUtilities;
import com.ibm.es.nuvo.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * index fields - key: Base64 key of the synonym group - synStore: the stored
 * synonyms - synIndex: the normalized synonyms - starts: the first token of
 * each synonym
 */
public class SynonymIndexWriter {
	private final static String COPYRIGHT = "IBM Confidential " + //$NON-NLS-1$
			"OCO Source Materials " + //$NON-NLS-1$
			"\u00a9 Copyright IBM Corp. 2006, 2012. " + //$NON-NLS-1$
			"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Serves as both the index location and the lock object for every writer operation on this
	 * instance.
	 */
	private File indexPath = null;
	/**
	 * Opened by init and replaced by removeAll and removeSynonymGroupFromIndex, so other code must
	 * always read it from the field rather than keep a copy.
	 */
	private IndexWriter indexWriter = null;

	private SynonymIndexWriter(File synonymIndexPath)
			throws SynonymIndexReadException {
		init(synonymIndexPath);
	}

	private SynonymIndexWriter(String cid, boolean isCollectionLevel)
			throws ConfigurationManagerException, SynonymIndexReadException {
		// A null cid becomes the empty string, which is then used as a relative path when
		// isCollectionLevel is false.
		if (null == cid) {
			cid = ""; //$NON-NLS-1$
		}
		String synIndexPath = cid;
		if (isCollectionLevel) {
			CollectionOnly collConfig = ConfigurationManager
					.getConfigurationManager().getCollectionOnly(cid);
			// A collection with no configuration fails here, before any index directory is
			// touched.
			if (collConfig == null) {
				throw new ConfigurationManagerException(new Message(
						"P5001E.NO_COLLECTION_CONFIG", cid)); //$NON-NLS-1$
			}
			synIndexPath = collConfig.getSynonymDataPath();
		}
		init(new File(synIndexPath));
	}

	private void init(File synonymIndexPath) throws SynonymIndexReadException {
		indexPath = synonymIndexPath;
		boolean create = false;
		IndexWriterConfig iwc;

		try {
			FSDirectory dir = SearcherFactory.createDirectory(indexPath);
			// The existence check has to run before any writer opens, because an IndexWriter in
			// CREATE mode would make the index exist.
			if (!IndexReader.indexExists(dir)) {
				create = true;
			}
			if (create) {
				iwc = new IndexWriterConfig(Version.LUCENE_31,
						new StandardAnalyzer(Version.LUCENE_31))
						.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
				// A new directory gets an empty index committed by this short-lived writer before
				// the long-lived writer is opened below.
				indexWriter = new IndexWriter(dir, iwc);
				indexWriter.close();
			}

			iwc = new IndexWriterConfig(Version.LUCENE_31,
					new StandardAnalyzer(Version.LUCENE_31)).setOpenMode( 
							create ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND );
			indexWriter = new IndexWriter(dir, iwc);
			// Merges run on the calling thread, so addDocument and close return only after any
			// merge they trigger has finished.
			indexWriter.setMergeScheduler( new SerialMergeScheduler() );
		} catch (IOException e) {
			throw new SynonymIndexReadException(e);
		}
	}

	public
			void add(InternalSynonymGroup newGroup)
					throws SynonymIndexCreationException,
					SynonymIndexReadException {
		// A group is indexed only when no document with its key is found by a separate reader; the
		// size check below runs after this step.
		if (null == get(newGroup.getKey())) {
			addSynonymGroupToIndex(newGroup);
		}
		// A group with zero or one synonym raises A1483E, for example a group holding just "car".
		if (newGroup.size() <= 1) {
			throw new SynonymIndexCreationException(new Message(
					"A1483E.synonyms.more.than.one")); // $NON-NLS-1$
		}
	}

	public
			InternalSynonymGroup replace(byte[] synonymGroupKey,
					InternalSynonymGroup newGroup)
					throws SynonymIndexReadException,
					SynonymIndexCreationException {
		// Returns null when the old key is absent; the new group is added either way, with no key
		// or size check.
		InternalSynonymGroup replacedGroup = removeSynonymGroupFromIndex(synonymGroupKey);
		addSynonymGroupToIndex(newGroup);
		return replacedGroup;
	}

	public
			InternalSynonymGroup replace(String base64EncodedKey,
					InternalSynonymGroup newGroup)
					throws SynonymIndexReadException,
					SynonymIndexCreationException {
		InternalSynonymGroup replacedGroup = removeSynonymGroupFromIndex(base64EncodedKey);
		addSynonymGroupToIndex(newGroup);
		return replacedGroup;
	}

	public void removeAll() throws SynonymIndexReadException {
		IndexWriterConfig iwc;

		try {
			FSDirectory dir = SearcherFactory.createDirectory(indexPath);
			// The old writer is closed without waiting for merges, and only when the directory is
			// locked.
			if (indexWriter != null && IndexWriter.isLocked(dir)) {
				indexWriter.close(false);
			}

			iwc = new IndexWriterConfig(Version.LUCENE_31,
					new StandardAnalyzer(Version.LUCENE_31))
					.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			// CREATE mode replaces the index with an empty one, dropping every group on disk.
			indexWriter = new IndexWriter(dir, iwc);
			indexWriter.setMergeScheduler( new SerialMergeScheduler() );
		} catch (IOException e) {
			throw new SynonymIndexReadException(e);
		}
	}

	public
			InternalSynonymGroup remove(byte[] synonymGroupKey)
					throws SynonymIndexReadException {
		return removeSynonymGroupFromIndex(synonymGroupKey);
	}

	public
			InternalSynonymGroup remove(String base64EncodedKey)
					throws SynonymIndexReadException {
		return removeSynonymGroupFromIndex(base64EncodedKey);
	}

	public
			InternalSynonymGroup get(byte[] synonymGroupKey)
					throws SynonymIndexReadException {
		InternalSynonymGroup retGroup = null;
		SynonymIndexReader reader = null;
		try {
			// Each lookup opens and closes its own reader on indexPath, separate from indexWriter.
			reader = SynonymIndexReader.open(indexPath);
			retGroup = reader.get(synonymGroupKey);
		} finally {
			if (null != reader) {
				reader.close();
			}
		}
		return retGroup;
	}

	public
			InternalSynonymGroup get(String base64EncodedKey)
					throws SynonymIndexReadException {
		InternalSynonymGroup retGroup = null;
		SynonymIndexReader reader = null;
		try {
			reader = SynonymIndexReader.open(indexPath);
			retGroup = reader.get(base64EncodedKey);
		} finally {
			if (null != reader) {
				reader.close();
			}
		}
		return retGroup;
	}

	public InternalSynonymGroups getSynonymGroups()
			throws SynonymIndexReadException {
		InternalSynonymGroups retGroups = null;
		SynonymIndexReader reader = null;
		try {
			reader = SynonymIndexReader.open(indexPath);
			retGroups = reader.getSynonymGroups();
		} finally {
			if (null != reader) {
				reader.close();
			}
		}
		return retGroups;
	}

	public void close() throws SynonymIndexReadException {

		try {
			synchronized (indexPath) {
				// Merges the index down to a single segment and waits for it, then commits and
				// releases the write lock; the instance must not be used after this.
				indexWriter.forceMerge(1, true);
				indexWriter.close();
			}
		} catch (IOException e) {
			throw new SynonymIndexReadException(e);
		}
	}

	/**
	 * Imports all synonym groups; an Exception is thrown at the first group
	 * that has fewer than two synonyms
	 * 
	 * @param inputStream
	 * @throws SynonymGroupsSAXParseException
	 * @throws SynonymIndexCreationException
	 * @throws SynonymIndexReadException
	 */
	public void importFromXML(InputStream inputStream)
			throws SynonymGroupsSAXParseException, SynonymIndexCreationException,
			SynonymIndexReadException {
		// A parse error is thrown before any group is added; a group rejected by add stops the
		// loop, and earlier groups stay in the writer.
		InternalSynonymGroups groups = InternalSynonymGroups
				.createFrom(inputStream);
		Iterator<InternalSynonymGroup> iterator = groups.iterator();
		while (iterator.hasNext()) {
			add(iterator.next());
		}
	}

	/**
	 * Imports all synonym groups; an Exception is thrown at the first group
	 * that has fewer than two synonyms
	 * 
	 * @param xml
	 * @throws SynonymGroupsSAXParseException
	 * @throws SynonymIndexCreationException
	 * @throws SynonymIndexReadException
	 */
	public void importFromXML(String xml) throws SynonymGroupsSAXParseException,
			SynonymIndexCreationException, SynonymIndexReadException {
		InternalSynonymGroups groups = InternalSynonymGroups.createFrom(xml);
		Iterator<InternalSynonymGroup> iterator = groups.iterator();
		while (iterator.hasNext()) {
			add(iterator.next());
		}
	}

	// private methods

	private
			void addSynonymGroupToIndex(InternalSynonymGroup synonymGroup)
					throws SynonymIndexCreationException {
		Document doc = new Document();
		String synonyms[] = synonymGroup.toArray();
		// One normalizer buffer serves every synonym of the group, and it is read back below after
		// each tokenize call.
		NormalizedStringBuffer type2Normalized = createNormalizerForIndexSearch();
		try {
			HashMap<String, Integer> startsHashMap = new HashMap<String, Integer>();
			for (int i = 0; i < synonyms.length; i++) {
				String curSyn = synonyms[i];
				if (null != curSyn) {
					// The tokenizer splits on whitespace and writes into the buffer, whose text
					// becomes the exact-match synIndex term.
					String[] tokens = TokenizerUtilities.whiteSpaceTokenize(
							type2Normalized, curSyn);
					String normalized2Synonym = type2Normalized.toString();
					ArrayList<String> filteredTokens = new ArrayList<String>();
					for (int j = 0; j < tokens.length; j++) {
						if (tokens[j].length() > 0) {
							filteredTokens.add(tokens[j]);
						}
					}
					// Empty tokens from runs of whitespace are dropped, so "new  york" counts as
					// two tokens, not three.
					if (tokens.length > filteredTokens.size()) { // => token =
																	// ""
																	// ===>
																	// filter it
																	// out
						tokens = new String[filteredTokens.size()];
						// copy all filteredTokens which listed in a ArrayList
						// into a String[]
						filteredTokens.toArray(tokens);
					}
					// Each synonym must yield at least one non-empty token; otherwise this index
					// raises an exception that is not caught here.
					String start = tokens[0];
					// now look for this very start ....
					Integer startMaxLen = startsHashMap.get(start);
					// Keeps the largest token count per first token, for example "new york city"
					// (3) and "new york" (2) leave new=3.
					if (null == startMaxLen || startMaxLen.intValue() < tokens.length) {
						// we set/update for this start the max length found ...
						startsHashMap.put(start, tokens.length);
					}
					Field synField = new Field("synIndex", normalized2Synonym, //$NON-NLS-1$
							Field.Store.NO, Field.Index.NOT_ANALYZED);
					doc.add(synField);
					Field synField2 = new Field("synStore", curSyn, //$NON-NLS-1$
							Field.Store.YES, Field.Index.NO);
					doc.add(synField2);
				}
			}
			// The Base64 key is indexed untokenized so removal can find the document with an exact
			// Term lookup.
			Field keyField = new Field("key", synonymGroup.getBase64Key(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.NOT_ANALYZED);
			doc.add(keyField);

			Iterator<Map.Entry<String, Integer>> iter = startsHashMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Integer> curEntry = iter.next();
				int maxValue = curEntry.getValue();
				String start = curEntry.getKey();
				// the start is added once per token of its longest synonym
				Field startField = new Field("starts", start,
						Field.Store.NO, Field.Index.NOT_ANALYZED, Field.TermVector.YES);
				// With term vectors on, the repeat count becomes the term frequency; in the
				// example above "new" is added three times and "nyc" once.
				for( int i=0; i<maxValue; ++i) {
					doc.add(startField);
				}
			}
			// Shares the indexPath lock with close and removal, so addDocument never runs while
			// the writer is being swapped.
			synchronized (indexPath) {
				indexWriter.addDocument(doc);
			}
		} catch (IOException ioe) {
			throw new SynonymIndexCreationException(synonymGroup.toString(),
					ioe);
		}
	}

	private
			InternalSynonymGroup removeSynonymGroupFromIndex(byte[] key)
					throws SynonymIndexReadException {
		if (null == key) {
			return null;
		}
		// The byte key is Base64-encoded to match the stored key field; a null key returns null
		// without opening the index.
		return removeSynonymGroupFromIndex(Base64.encode(key));
	}

	private
			InternalSynonymGroup removeSynonymGroupFromIndex(
					String base64EncodedKey) throws SynonymIndexReadException {
		if (null == base64EncodedKey) {
			return null;
		}
		InternalSynonymGroup retGroup = null;
		IndexReader reader = null;
		FSDirectory dir = null;
		try {
			dir = SearcherFactory.createDirectory(indexPath);
			// A read-only reader fetches the stored synonyms before the writer is closed.
			reader = IndexReader.open(dir);
			Term term = new Term("key", base64EncodedKey); //$NON-NLS-1$
			TermDocs termDocs = reader.termDocs(term);
			// Only the first document with this key is read and deleted.
			if (termDocs.next()) {
				Document doc = reader.document(termDocs.doc());
				String[] values = doc.getValues("synStore"); //$NON-NLS-1$
				if (null != values) {
					// The returned group is rebuilt from the stored synStore values in document
					// order.
					retGroup = new InternalSynonymGroup();
					for (int i = 0; i < values.length; ++i) {
						retGroup.add(values[i]);
					}

					synchronized (indexPath) {
						// Unlock and close index writer
						indexWriter.close();

						try {
							// Open a writable reader that sees what the writer committed on close
							reader.close();
							reader = null;
							// Passing false opens a writable reader, and it must be reopened so it
							// sees what the writer just committed.
							reader = IndexReader.open(dir, false);
							termDocs = reader.termDocs(term);

							// Delete the document through the reader, which needs exclusive access
							if (termDocs.next()) {
								// The delete takes effect when this reader is closed just below.
								reader.deleteDocument(termDocs.doc());
							}

							// Make sure to close reader.
							try {
								reader.close();
								reader = null;
							} catch (IOException e) {}
						} finally {
							// Reinitialize the index writer
							IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_31,
									new StandardAnalyzer(Version.LUCENE_31))
									.setOpenMode( IndexWriterConfig.OpenMode.APPEND );
							// Runs in the finally block so a writer exists again even if the
							// delete fails; APPEND keeps the remaining groups.
							indexWriter = new IndexWriter( dir, iwc );
							indexWriter.setMergeScheduler( new SerialMergeScheduler() );
						}
					}
				}
			}
		} catch (IOException ioe) {
			throw new SynonymIndexReadException(ioe);
		} finally {
			// Closes the reader when an exception skipped the inner close.
			if (null != reader) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}
		return retGroup;
	}

	// factory function

	public
			static SynonymIndexWriter open(String cid, boolean isCollectionLevel)
					throws ConfigurationManagerException,
					SynonymIndexReadException {
		// Opens, and creates if needed, the index for a collection's synonym data path or for cid
		// used as a path.
		return new SynonymIndexWriter(cid, isCollectionLevel);
	}

	public
			static SynonymIndexWriter open(File path)
					throws SynonymIndexReadException {
		return new SynonymIndexWriter(path);
	}

	public static String normalize(String query) {
		// take the same logic like for the Index ...
		NormalizedStringBuffer type2Normalized = createNormalizerForIndexSearch();

		// Splits on single whitespace characters, skips the empty pieces, and appends each token
		// followed by one space.
		String splitted[] = query.split("\\s"); //$NON-NLS-1$
		for (int i = 0; i < splitted.length; i++) {
			if (splitted[i].length() > 0) { // don't hurt the tokenizer and
											// filter out tokens of length 0
				type2Normalized.append(splitted[i]);
				type2Normalized.append(' ');
			}
		}
		// Drops the trailing space, for example "big  apple" becomes the normalized form of "big
		// apple"; the query needs at least one non-empty token, since an empty buffer would give
		// substring an end index of -1.
		return type2Normalized.substring(0, type2Normalized.length() - 1);
	}

	/**
	 * create the same type of Normalizer like internally in the IndexMethode is
	 * used ...
	 * 
	 * @return a new type 2 normalizer
	 */
	public static NormalizedStringBuffer createNormalizerForIndexSearch() {
		// normalize and addSynonymGroupToIndex both get their buffer here, so query terms are
		// normalized the same way as synIndex terms.
		return new NormalizedStringBufferType2();
	}

	public File getIndexPath() {
		return indexPath;
	}
}
