/*
 * Opens the Lucene text index of a collection found through the global configuration, then offers
 * inspection and upkeep over it. openIndex must run first: it sets the shared reader, searcher,
 * directory and indexPath fields that the instance methods read. Lookups by url search the "uri"
 * field for the Base64 of the url's UTF-8 bytes, and "_binary_id" serves as the identity when
 * duplicates are checked. Results come back as cursor objects (DocumentInfo, TermInfo,
 * StoredFields) whose next() fills protected fields that callers read through getters.
 * deleteDuplicateIndexDocs closes the shared reader, so the tool has to be reopened after it.
 */
package com.ibm.es.nuvo.dumpindex;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.configuration.GlobalConfigurationException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.tokenizer.TokenVector;
import com.ibm.es.nuvo.tokenizer.TokenizedDocument;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.util.Base64;
import com.ibm.es.nuvo.util.parser.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.ReaderUtil;

/**
 * This class is NOT thread safe.
 */
public class DumpIndexTool {

	/**
	 * Both reader and searcher stay null until openIndex succeeds; the reader is the searcher's
	 * own, so doc ids from search hits index straight into it.
	 */
	private IndexReader reader = null;
	private IndexSearcher searcher = null;
	/**
	 * Kept so the delete methods can open a second, writable reader on the same index.
	 */
	private Directory directory = null;
	/**
	 * The path actually opened, which may be the fallback "text" folder; the instance
	 * getIndexInfo() reports on it.
	 */
	private String indexPath = null;

	/**
	 * Sets up the global configuration in CLI mode, splits collectionId into an optional parent
	 * path and a collection name, and finds the collection folder. It then takes the index path
	 * from the collection's configuration. On any lookup failure it prints a message and calls
	 * DumpIndex.exit(false, 1) instead of throwing. Returns the index path that was opened.
	 */
	public String openIndex(String globalConfigPath, String collectionId)
			throws IOException, ParseException,
			GlobalConfigurationException, ConfigurationManagerException,
			ExtendedException {

		CFG.init(new File(globalConfigPath), CFG.RuntimeMode.CLI);
		ConfigurationManager.init();
		ConfigurationManager.validate(false);
		ConfigurationManager configManager = ConfigurationManager
				.getConfigurationManager();

		// Search tool command line myCollection or collection path
		// indexPath will be relative to where the tools was started or global
		// config default data
		// localpath/myCollection/text or path/myCollection/text
		String colletionPath = null;
		String colletionName = collectionId;
		int pathIndex;

		// Either separator marks a path, so "data/col1" gives the path "data" and the name "col1",
		// while a bare "col1" keeps a null path.
		if (collectionId.contains(File.separator)
				|| collectionId.contains("/")) {
			colletionPath = collectionId;

			// On a platform whose separator isn't "/", a "/" wins as the split point, so "a\b/c"
			// gives the path "a\b" and the name "c".
			if (!"/".equals(File.separator) && collectionId.contains("/")) {
				// Allow both / and \ on windows
				pathIndex = collectionId.lastIndexOf("/");
			} else {
				pathIndex = collectionId.lastIndexOf(File.separator);
			}

			colletionPath = collectionId.substring(0, pathIndex);
			colletionName = collectionId.substring(pathIndex + 1);
		}

		File colFile = null;

		// The bare name is tried first relative to the working directory, even when a parent path
		// was given.
		colFile = new File(colletionName);

		if (!colFile.isDirectory()) {
			// Not a local folder, look under the given path or the default
			// data directory
			if (colletionPath != null) {
				colFile = new File(colletionPath + "/" + colletionName);
			} else {
				// With no parent path, the name is resolved under the default data directory from
				// the global system configuration.
				String defualtColletionPath = CFG.System()
						.getDefaultDataDirectory();
				colFile = new File(defualtColletionPath + "/" + colletionName);
			}

			// Make sure target collection exists.
			if (!colFile.isDirectory()) {
				Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
				msg.addArgument(collectionId);
				System.err.println(msg.getFormattedTextWithDisplayKey());
				DumpIndex.exit(false, 1);
			}
		}

		// The collection configuration is looked up by the folder path that was found; null means
		// no collection is registered there.
		CollectionOnly collection = configManager.getCollectionOnly(colFile
				.getPath());

		if (collection == null) {
			Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
			msg.addArgument(collectionId);
			System.err.println(msg.getFormattedTextWithDisplayKey());
			DumpIndex.exit(false, 1);
		}

		indexPath = collection.getTextDataPath();
		directory = SearcherFactory.createDirectory(new File(indexPath));
		// When the configured text data path holds no index, the "<path>/<name>/text" folder is
		// tried next, and only after both fail does the tool exit.
		if (!IndexReader.indexExists(directory)) {

			// Fall back to the text folder under the collection path
			indexPath = colletionPath + "/" + colletionName + "/text";
			directory = SearcherFactory.createDirectory(new File(indexPath));

			if (!IndexReader.indexExists(directory)) {
				System.err.println("Index " + indexPath
						+ " does not exist.");
				DumpIndex.exit(false, 1);
			}
		}

		searcher = new IndexSearcher(directory);
		reader = searcher.getIndexReader();
		System.out.println("Index " + indexPath + " was opened successfully.");
		return (indexPath);
	}

	/**
	 * Only the searcher is closed; the directory field is not closed here.
	 */
	public void close() throws IOException {
		if (searcher != null) {
			searcher.close();
		}
	}

	/**
	 * Matches the term in any indexed field, using the OR query from getAllIndexedFieldsQuery.
	 */
	public DocumentInfo search(String termText) throws IOException {
		return search(getAllIndexedFieldsQuery(termText));
	}

	public DocumentInfo search(String field, String termText)
			throws IOException {
		Term searchTerm = new Term(field, termText);
		return search(new TermQuery(searchTerm));
	}

	/**
	 * Both clauses are MUST, so a hit needs the term in the field and also the uri term, which is
	 * the Base64 of the url's UTF-8 bytes.
	 */
	public DocumentInfo search(String field, String termText, String url)
			throws IOException {
		Term searchTerm = new Term(field, termText);
		Query q1 = new TermQuery(searchTerm);

		String newBinDocId = Base64.encode(url.getBytes("UTF-8"));
		searchTerm = new Term("uri", newBinDocId);
		Query q2 = new TermQuery(searchTerm);

		BooleanQuery q = new BooleanQuery();
		q.add(q1, BooleanClause.Occur.MUST);
		q.add(q2, BooleanClause.Occur.MUST);

		return search(q);
	}

	/**
	 * Gathers at most the top 1000 hits. The cursor walks them in score order, loading each stored
	 * document to read its uri, and uses "_binary_id" when no "uri" is stored.
	 */
	public DocumentInfo search(Query q) throws IOException {
		final TopDocs hits = searcher.search(q, 1000);
		return new DocumentInfo() {

			int i = 0;

			public boolean next() throws IOException {
				if (i == hits.scoreDocs.length)
					return false;
				docId = hits.scoreDocs[i].doc;
				Document d = searcher.doc(docId);

				uri = (d.get("uri") == null) ? d.get("_binary_id") : d
						.get("uri");

				i++;

				return true;
			}
		};

	}

	/**
	 * totalHits counts every match, even beyond the 1000 hits collected.
	 */
	public int hits(String term) throws IOException {
		return searcher.search(getAllIndexedFieldsQuery(term), 1000).totalHits;
	}

	public int hits(String field, String term) throws IOException {
		return searcher.search(new TermQuery(new Term(field, term)), 1000).totalHits;
	}

	/**
	 * Field infos are merged across all segments, so a field indexed in any one segment is
	 * included. Every clause is SHOULD, so a document matches if any indexed field holds the term.
	 * With no indexed fields the BooleanQuery has no clauses.
	 */
	public Query getAllIndexedFieldsQuery(String term) throws IOException {
		FieldInfos fieldsInfo = ReaderUtil.getMergedFieldInfos(reader);

		ArrayList<String> indexedFields = new ArrayList<String>();
		for (FieldInfo fieldInfo : fieldsInfo) {
			if (fieldInfo.isIndexed) {
				indexedFields.add(fieldInfo.name);
			}
		}

		BooleanQuery bq = new BooleanQuery();

		for (int i = 0; i < indexedFields.size(); i++) {
			TermQuery q = new TermQuery(new Term(indexedFields.get(i), term));
			bq.add(q, BooleanClause.Occur.SHOULD);
		}

		return (bq);
	}

	public int numHits(String field, String termText) throws IOException {
		return numHits(new TermQuery(new Term(field, termText)));
	}

	public int numHits(Query q) throws IOException {
		TopDocs hits = searcher.search(q, 1000);
		return hits.totalHits;
	}

	/**
	 * Walks every doc id from 0 to maxDoc()-1. Live documents come back with their uri. Deleted
	 * slots come back with a null uri and isDeleted true, or are skipped when noDeletedDocs is
	 * set.
	 */
	public DocumentInfo listDocuments(boolean noDeletedDocs) {

		final int numDocs = reader.maxDoc();

		return new DocumentInfo() {

			int i = 0;

			public boolean next() throws IOException {
				while (i < numDocs) {
					// Set before the branch so the caller sees the flag for live and deleted slots
					// alike.
					isDeleted = reader.isDeleted(i);

					if (!isDeleted) {

						Document d = reader.document(i);

						uri = (d.get("uri") == null) ? d.get("_binary_id") : d
								.get("uri");
						docId = i;
						i++;
						return true;
					}

					if (!noDeletedDocs) {
						uri = null;
						docId = i;
						i++;
						return true;
					}

					i++;
				}

				return false;
			}
		};
	}

	/**
	 * Get information about this index.
	 */
	public IndexInfo getIndexInfo() throws IOException {
		// Uses the shared reader and leaves it open.
		return getIndexInfo(indexPath, reader);
	}

	/**
	 * Get information about the index at the given path. A reader is opened
	 * and closed for the duration of the call.
	 * 
	 * @param indexPath
	 *            Path to index
	 * @return index information
	 * @throws IOException
	 *             if the folder holds no index or there's an error with
	 *             reading the index.
	 */
	public static IndexInfo getIndexInfo(String indexPath) throws IOException {
		// The static variant opens its own directory and searcher, and the finally block closes
		// reader, searcher and directory in that order, also when the missing-index IOException is
		// thrown.
		Directory directory = null;
		IndexSearcher searcher = null;
		IndexReader reader = null;
		try {
			directory = SearcherFactory.createDirectory(new File(indexPath));
			if (!IndexReader.indexExists(directory))
				throw new IOException("Not a valid Index folder");
			searcher = new IndexSearcher(directory);
			reader = searcher.getIndexReader();
			return getIndexInfo(indexPath, reader);
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (searcher != null) {
				searcher.close();
			}
			if (directory != null) {
				directory.close();
			}
		}
	}

	/**
	 * Get information about the index at the given path, read with the given
	 * reader.
	 * 
	 * @param indexPath
	 *            Path to index
	 * @param reader
	 *            reader of the index
	 * @return index information
	 * @throws IOException
	 *             if there's an error with reading the index.
	 */
	public static IndexInfo getIndexInfo(String indexPath, IndexReader reader)
			throws IOException {

		// Fills an IndexInfo from three sources: the reader's commit point (version, timestamp,
		// generation and file list), a plain listing of the folder, and the segment infos read
		// back from the directory.
		IndexInfo info = new IndexInfo();
		IndexCommit commit = reader.getIndexCommit();

		info.version = commit.getVersion();
		info.timestamp = commit.getTimestamp();
		info.generation = commit.getGeneration();
		info.segmentsFileName = commit.getSegmentsFileName();
		info.files = new ArrayList<FileInfo>();
		Collection<String> fileNames = commit.getFileNames();

		// Note here that using the IndexCommit getFileNames() is only valid if
		// running against a snapshot of the index. When running a live index
		// this info is not very useful at all.

		info.totalSize = 0;
		// Lengths come from the file system under indexPath; File.length() gives 0 for a file that
		// isn't there, which then adds nothing to totalSize.
		for (String fileName : fileNames) {
			File file = new File(indexPath + File.separator + fileName);
			FileInfo fi = new FileInfo(fileName, file.length());
			info.files.add(fi);
			info.totalSize += fi.length();
		}
		// FileInfoComparator puts the largest files first and breaks ties by name.
		Collections.sort(info.files, new FileInfoComparator());

		// We can report folder-based info as well (even on live indexes)

		File folder = new File(indexPath);
		File[] fullFolderFiles = folder.listFiles();
		info.fullFolderNumFiles = 0;
		info.fullFolderSize = 0;
		// Only regular files are counted; subfolders add neither to the count nor to the size.
		for (File file : fullFolderFiles) {
			if (file.isFile()) {
				info.fullFolderNumFiles++;
				info.fullFolderSize += file.length();
			}
		}

		info.numDocs = reader.numDocs();
		info.numDeleted = reader.numDeletedDocs();

		// Reads the latest commit in the reader's directory; sizeInBytes(true) also counts the doc
		// store files of each segment.
		SegmentInfos segInfos = new SegmentInfos();
		segInfos.read(reader.directory());
		info.numSegments = segInfos.size();
		info.committedSize = 0;
		for (SegmentInfo segmentInfo : segInfos) {
			info.committedSize += segmentInfo.sizeInBytes(true);
		}

		return info;
	}

	/**
	 * Returns the number of non-deleted documents in the index.
	 */
	public int numDocs() {
		return reader.numDocs();
	}

	/**
	 * Returns the number of deleted documents in the index:
	 * IndexReader.maxDoc() - numDocs()
	 */
	public int numDeletions() {
		// For example, maxDoc 120 and numDocs 100 give 20 deleted slots that still take up doc
		// ids.
		return reader.maxDoc() - reader.numDocs();
	}

	/**
	 * Reports each uri that has at least one deleted document. For a uri term, docFreq still
	 * counts postings of deleted documents, while TermDocs yields only live ones, so the
	 * difference is the number of deleted copies. Here getDocumentId() returns that term's docFreq
	 * and not a document number.
	 */
	public DocumentInfo listDeletedDocuments() throws IOException {
		final TermEnum termEnum = reader.terms();

		// Terms are sorted by field and then by text, so every "uri" term is contiguous; this scan
		// leaves the enum on the first one.
		while (termEnum.next()) {
			if (termEnum.term().field().equals("uri")) {
				break;
			}
		}

		return new DocumentInfo() {

			boolean first = true;

			public boolean next() throws IOException {
				while (true) {
				// The first call uses the term the scan already stands on; later calls step
				// forward and stop once the field is no longer "uri".
				if (!first) {
					termEnum.next();
					if (termEnum.term() == null
							|| !termEnum.term().field().equals("uri")) {
						return false;
					}
				} else {
					first = false;
				}

				TermDocs termDocs = reader.termDocs(termEnum.term());

				// For example, docFreq 3 with 2 live postings leaves n at 1, so the uri is
				// reported as deleted.
				int n = termEnum.docFreq();
				docId = n;
				while (termDocs.next()) {
					n--;
				}

				isDeleted = (n > 0);
				if (!isDeleted) {
					// Fully live uri terms are skipped and the loop moves to the next term.
					continue;
				}
				uri = termEnum.term().text();
				return true;
				}
			}
		};
	}

	/**
	 * Scans doc ids in order and reports each document whose "_binary_id" term has at least two
	 * live postings. Each copy is reported when it is reached, and docDetails lists its stored
	 * fields. A document without "_binary_id" ends the enumeration rather than being skipped.
	 */
	public DocumentInfo listDuplicateIndexDocuments() {

		final int numDocs = reader.maxDoc();

		return new DocumentInfo() {

			int i = 0;
			FieldInfos fieldsInfo = null;

			@SuppressWarnings("deprecation")
			public boolean next() throws IOException {
				// This local docId shadows the inherited field, which is why the document number
				// is stored through this.docId.
				String docId = null;
				int n = 0;
				while (i < numDocs) {
					Document doc = reader.document(i);

					Fieldable docIdFld = doc.getFieldable("_binary_id");

					if (docIdFld == null) {
						++i;
						return (false);
					}

					docId = docIdFld.stringValue();

					// n starts at zero on each next() call, so a progress dot shows once per
					// 100001 documents scanned within one call.
					if (n == 100000) {
						n = 0;
						System.out.print(".");
					} else {
						++n;
					}

					TermDocs td = reader.termDocs(new Term("_binary_id", docId));
					// The first next() moves to the first live posting; a second successful next()
					// proves another live document shares this id.
					td.next();
					if (td.next()) {
						uri = doc.get("_binary_id");
						this.docId = i;

						// Merged field infos are built once per cursor, on the first duplicate
						// found.
						if (fieldsInfo == null) {
							fieldsInfo = ReaderUtil.getMergedFieldInfos(reader);
						}

						// Builds "name: value  " for each field present in the document, in
						// field-number order.
						StringBuffer sb = new StringBuffer();
						for (int j = 0; j < fieldsInfo.size(); j++) {
							String name = fieldsInfo.fieldName(j);
							Fieldable fld = doc.getFieldable(name);
							if (fld != null) {
								sb.append(name + ": " + fld.stringValue()
										+ "  ");
							}
						}
						docDetails = sb.toString();

						++i;
						return (true);
					}

					++i;
				}

				return false;
			}
		};
	}

	/**
	 * Deletes one document by its number given as text. Integer.parseInt throws
	 * NumberFormatException for text that isn't a number, and negative numbers are rejected the
	 * same way. The document must carry "_binary_id", and that id needs at least one live posting.
	 * The delete goes through a second, writable reader whose close() commits it, so the shared
	 * reader doesn't see the change.
	 */
	public void deleteIndexDoc(String indexId) throws NumberFormatException,
			IOException, DumpIndexException {

		int indexNbr = -1;
		indexNbr = Integer.parseInt(indexId);

		if (indexNbr < 0) {
			throw new NumberFormatException("Invalid index number " + indexNbr
					+ " specified");
		}

		Document doc = reader.document(indexNbr);
		Fieldable docIdFld = doc.getFieldable("_binary_id");
		if (docIdFld == null) {
			throw new DumpIndexException("Index number " + indexNbr
					+ " not found in collection " + directory);
		}

		TermDocs td = reader.termDocs(new Term("_binary_id", docIdFld
				.stringValue()));
		if (td.next()) {
			// isCurrent() is false when the index changed after the shared reader opened, and no
			// delete is done in that case.
			if (!reader.isCurrent()) {
				throw new DumpIndexException("Index number " + indexNbr
						+ " cannot be deleted, collection " + directory
						+ " is in use");
			}
			IndexReader ir = IndexReader.open(directory, false);
			ir.deleteDocument(indexNbr);
			ir.close();
		} else {
			throw new DumpIndexException("Index " + indexNbr
					+ " not found and so not deleted");
		}
	}

	/**
	 * Deletes documents whose "_binary_id" has two live postings, using one writable reader over
	 * the whole scan. The shared reader is closed first, so the other methods can't use it
	 * afterwards. Deleted ids are written to ps and progress and errors go to out.
	 */
	public void deleteDuplicateIndexDocs(PrintStream ps, PrintStream out)
			throws IOException, DumpIndexException {

		if (!reader.isCurrent()) {
			throw new DumpIndexException(
					"Documents cannot be deleted from the index, collection "
							+ directory + " is in use");
		}
		
		// Closed before the writable reader opens; the shared reader is not reopened.
		reader.close();

		int deletedCount = 0;
		IndexReader ir = IndexReader.open(directory, false);
		try {
			for (int i = 0; i < ir.maxDoc(); i++) {
				// Deletions made through ir mark those doc ids as deleted, so slots removed
				// earlier in the loop are skipped here.
				if (!ir.isDeleted(i)) {

					String docId = null;
					try {
						Fieldable binId = ir.document(i).getFieldable(
								"_binary_id");
						if (binId != null) {
							docId = InyoUtil.base64ToString(
									binId.stringValue(), "UTF-8");
							TermDocs td = ir.termDocs(new Term("_binary_id",
									binId.stringValue()));
							// docNbr is the first live posting for this id and docNbr2 the second;
							// only these two are deleted, and both of them are.
							td.next();
							Integer docNbr = td.doc();
							if (td.next()) {

								Integer docNbr2 = td.doc();

								Fieldable binId2 = ir.document(docNbr2)
										.getFieldable("_binary_id");

								if (binId2 != null) {

									String docId2 = InyoUtil.base64ToString(
											binId2.stringValue(), "UTF-8");
									// tempNbr follows which of the two deletes is running, so the
									// error message names the document that failed.
									int tempNbr = docNbr;

									if (docId.compareTo(docId2) == 0) {
										try {

											ir.deleteDocument(tempNbr);
											deletedCount++;

											tempNbr = docNbr2;

											ir.deleteDocument(tempNbr);
											deletedCount++;
										} catch (Exception e) {
											out.println("Duplicate index document "
													+ tempNbr + " {" + docId
													+ "} failed to delete with error: "
													+ e.getMessage());
											// After a failed delete, continue skips the ps and out
											// messages for this id.
											continue;
										}
									}

									// ps gets only the decoded id of each duplicate that was
									// handled, flushed at once so the list survives a later
									// failure.
									ps.println(docId);
									ps.flush();

									out.println("Duplicates for " + docId
											+ " deleted");
								}
							}
						}
					} catch (Exception e) {
						// Any other failure is reported for this document only, and the scan moves
						// on to the next doc id.
						out.println("Unexpected error occurred when deleting document "
								+ docId + " duplicates: " + e.getMessage());
					}
				}
			}
		} finally {
			// Closing ir commits the deletions; the total and the reload notice print even when
			// the scan throws.
			ir.close();
			out.println("Total of " + deletedCount
					+ " duplicate index documents deleted");
			out.println("Exit and re-enter 'dumpIndex' utility now to reload index and pick up any changes.");
		}
	}

	/**
	 * terms(searchTerm) places the enum on the first term at or after the uri term, so an exact
	 * equality check is needed. The result is true when docFreq exceeds the live postings; for
	 * example, docFreq 2 with one live copy gives true even though a live copy remains. An unknown
	 * uri throws DumpIndexException.
	 */
	public boolean isDeleted(String url) throws IOException, DumpIndexException {
		String newBinDocId = Base64.encode(url.getBytes("UTF-8"));
		Term searchTerm = new Term("uri", newBinDocId);
		TermEnum termEnum = reader.terms(searchTerm);

		if (termEnum != null && termEnum.term() != null
				&& termEnum.term().equals(searchTerm)) {
			int n = termEnum.docFreq();
			TermDocs termDocs = reader.termDocs(searchTerm);
			while (termDocs.next())
				n--;
			return (n > 0);
		}

		throw new DumpIndexException("Document with uri " + url + " not found.");
	}

	public TermInfo dumpDictionary() throws IOException {
		return dumpDictionary(null);
	}

	/**
	 * A null field lists every term in the index. The enum is closed once it runs out, and the
	 * closed flag stops later next() calls from touching it. docFreq is Lucene's count and
	 * includes deleted documents.
	 */
	public TermInfo dumpDictionary(final String field) throws IOException {
		final TermEnum termEnum = reader.terms();
		return new TermInfo() {
			boolean closed = false;

			public boolean next() throws IOException {
				if (closed)
					return false;
				do {
				if (!termEnum.next()) {
					termEnum.close();
					closed = true;
					return false;
				}
				// Filtering by field walks the whole dictionary and skips each non-matching
				// term in this loop.
				} while (field != null && !termEnum.term().field().equals(field));
				termText = termEnum.term().text();
				fieldName = termEnum.term().field();
				docFreq = termEnum.docFreq();
				return true;
			}

		};
	}

	/**
	 * Only the first hit for the url is shown. Each field in the document's field list is expanded
	 * to all values stored under its name, so a name stored twice lists its values twice. String
	 * values get the prefix "[S] ", binary values are decoded as UTF-8 with the prefix "[B] ", and
	 * fields with neither are skipped by recursing into next().
	 */
	public StoredFields dumpStoredFields(String url) throws IOException,
			DumpIndexException {
		Term searchTerm = new Term("uri", Base64.encode(url.getBytes("UTF-8")));
		TermQuery tq = new TermQuery(searchTerm);
		TopDocs hits = searcher.search(tq, 1000);
		if (hits.totalHits == 0) {
			throw new DumpIndexException("No document with uri " + url
					+ " was found.");
		}
		final Document d = searcher.doc(hits.scoreDocs[0].doc);
		final Iterator fieldEnum = d.getFields().iterator();

		return new StoredFields() {

			public boolean next() throws IOException {
				if (!fieldEnum.hasNext())
					return false;
				fieldName = ((Field) fieldEnum.next()).name();
				Field[] f = d.getFields(fieldName);
				if (f == null)
					return next();
				List<String> v = new ArrayList<String>();

				for (int i = 0; i < f.length; i++) {
					if (f[i].stringValue() != null) {
						v.add("[S] " + f[i].stringValue());
					} else if (f[i].getBinaryValue() != null) {
						v.add("[B] "
								+ new String(f[i].getBinaryValue(), "UTF-8"));
					}
				}

				if (v.isEmpty()) {
					return next();
				}
				values = v.toArray(new String[v.size()]);
				return true;
			}

		};
	}

	/**
	 * Same output as the url variant, read straight from the shared reader by doc id.
	 */
	public StoredFields dumpStoredFields(int docID) throws IOException,
			DumpIndexException {
		final Document d = reader.document(docID);
		final Iterator fieldEnum = d.getFields().iterator();

		return new StoredFields() {

			public boolean next() throws IOException {
				if (!fieldEnum.hasNext())
					return false;
				fieldName = ((Field) fieldEnum.next()).name();
				Field[] f = d.getFields(fieldName);
				if (f == null)
					return next();
				List<String> v = new ArrayList<String>();
				for (int i = 0; i < f.length; i++) {
					if (f[i].stringValue() != null) {
						v.add("[S] " + f[i].stringValue());
					} else if (f[i].getBinaryValue() != null) {
						v.add("[B] "
								+ new String(f[i].getBinaryValue(), "UTF-8"));
					}
				}

				if (v.isEmpty()) {
					return next();
				}
				values = v.toArray(new String[v.size()]);
				return true;
			}

		};
	}

	/**
	 * Uses the first hit for the url; a TokenizerException while reading the tokenized document
	 * becomes a DumpIndexException.
	 */
	public StoredFields dumpTokenVector(String url, int readMode)
			throws IOException, DumpIndexException {

		String newBinDocId = Base64.encode(url.getBytes("UTF-8"));
		Term searchTerm = new Term("uri", newBinDocId);
		TermQuery tq = new TermQuery(searchTerm);
		TopDocs hits = searcher.search(tq, 1000);
		if (hits.totalHits == 0) {
			throw new DumpIndexException("No document with uri " + url
					+ " was found.");
		}

		try {
			final Document doc = searcher.doc(hits.scoreDocs[0].doc);
			return dumpTokenVectorsOfDocument(doc, readMode);
		} catch (TokenizerException te) {
			throw new DumpIndexException(
					"No document with tokenized fields and uri " + url
							+ " was found.");
		}
	}

	private StoredFields dumpTokenVectorsOfDocument(final Document doc,
			final int readMode) throws IOException, TokenizerException {

		// Reads the tokenized form from the stored document, and each next() gives one field with
		// its token vector rendered by readMode as a single value.
		final TokenizedDocument td = TokenizedDocument.readDocument(doc);
		final Iterator<String> fieldNames = td.getFieldNames().iterator();
		return new StoredFields() {
			public boolean next() throws IOException {
				if (!fieldNames.hasNext())
					return false;

				fieldName = fieldNames.next();
				TokenVector tv = td.getField(fieldName);

				values = new String[1];
				values[0] = tv.toString(readMode);
				return true;
			}
		};
	}

	/**
	 * Collects every result up front. For each term, each document holding it and each position,
	 * it adds a label "field:term:doc:position" followed by the payload text. The list is always
	 * made of such pairs, which lets the cursor read two entries per next(). A term that is absent
	 * adds nothing.
	 */
	public StoredFields dumpPayloads(String payloadFieldName,
			String[] payloadTerms) throws IOException, DumpIndexException {

		LinkedList<String> results = new LinkedList<String>();
		for (int termIx = 0; termIx < payloadTerms.length; termIx++) {
			TermPositions termPositions = reader.termPositions(new Term(
					payloadFieldName, payloadTerms[termIx]));
			while (termPositions.next()) {
				int numberOfPositionsInCurrentDocument = termPositions.freq();
				int currentDocumentID = termPositions.doc();
				for (int positionIx = 0; positionIx < numberOfPositionsInCurrentDocument; positionIx++) {
					int positionInCurrentDocument = termPositions
							.nextPosition();
					String payloadString = payloadToString(termPositions);
					results.add(payloadFieldName + ":" + payloadTerms[termIx]
							+ ":" + currentDocumentID + ":"
							+ positionInCurrentDocument); // fieldName
					results.add(payloadString); // the value
				}
			}
		}

		final Iterator<String> resultsIterator = results.iterator();

		return new StoredFields() {
			public boolean next() {
				if (resultsIterator.hasNext()) {
					fieldName = resultsIterator.next();
					values = new String[1];
					values[0] = resultsIterator.next();
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Must be called after nextPosition(). The payload bytes are printed as signed decimals, so
	 * bytes 1 and -2 give "(1,-2)", and an empty payload gives "(null)".
	 */
	private String payloadToString(TermPositions termPositions)
			throws IOException {
		StringBuilder sb = new StringBuilder("(");

		int payloadLength = termPositions.getPayloadLength();
		if (payloadLength > 0) {
			// The shared scratch buffer is passed in; Lucene returns a new array when the payload
			// doesn't fit in it.
			byte[] ba = termPositions.getPayload(payloadByteArray, 0);
			for (int j = 0; j < payloadLength; j++) {
				sb.append(Integer.toString(ba[j]));
				if (j < payloadLength - 1) {
					sb.append(',');
				}
			}
		} else {
			sb.append("null");
		}

		sb.append(")");

		return (sb.toString());
	}

	/**
	 * A 16-byte scratch buffer reused across payloads.
	 */
	private byte[] payloadByteArray = new byte[16];

	/**
	 * Lists the decoded norm of each field stored in the first document matching the url. Fields
	 * without norms return one null value. The norm byte is taken at that document's id in the
	 * reader's per-field norm array.
	 */
	public StoredFields getNorms(String url) throws IOException,
			DumpIndexException {
		String newBinDocId = Base64.encode(url.getBytes("UTF-8"));
		Term searchTerm = new Term("uri", newBinDocId);
		TermQuery tq = new TermQuery(searchTerm);
		final TopDocs hits = searcher.search(tq, 1000);
		if (hits.totalHits == 0) {
			throw new DumpIndexException("No document with uri " + url
					+ " was found.");
		}
		Document d = searcher.doc(hits.scoreDocs[0].doc);
		final Iterator fieldEnum = d.getFields().iterator();

		return new StoredFields() {

			public boolean next() throws IOException {
				if (!fieldEnum.hasNext())
					return false;
				Field f = ((Field) fieldEnum.next());
				fieldName = f.name();
				values = new String[1];
				if (reader.norms(fieldName) == null) {
					return true;
				}
				values[0] = Float.toString(Similarity.decodeNorm(reader
						.norms(fieldName)[hits.scoreDocs[0].doc]));
				return true;
			}

		};
	}

	public StoredFields reconstructDocument(String url) throws Exception {

		Term searchTerm = new Term("uri", Base64.encode(url.getBytes("UTF-8")));
		TermQuery tq = new TermQuery(searchTerm);
		TopDocs hits = searcher.search(tq, 1000);
		if (hits.totalHits == 0) {
			throw new DumpIndexException("No document with uri " + url
					+ " was found.");
		}

		return reconstructDocument(hits.scoreDocs[0].doc);

	}

	/**
	 * Rebuilds an approximate text for each indexed field of a document. It walks the whole term
	 * dictionary and places each term at every position it holds in that document. Unfilled
	 * positions are left out, and when two terms share a position the one later in term order
	 * wins. The cost grows with the size of the whole dictionary, not of the document.
	 */
	public StoredFields reconstructDocument(int id) throws Exception {

		FieldInfos fieldsInfo = ReaderUtil.getMergedFieldInfos(reader);

		ArrayList<String> indexedFields = new ArrayList<String>();
		for (FieldInfo fieldInfo : fieldsInfo) {
			if (fieldInfo.isIndexed) {
				indexedFields.add(fieldInfo.name);
			}
		}

		final Map<String, DocumentBuilder> content = new HashMap<String, DocumentBuilder>();
		for (String fieldName : indexedFields) {
			content.put(fieldName, new DocumentBuilder());
		}

		TermEnum terms = reader.terms();
		while (terms.next()) {
			TermPositions tp = reader.termPositions(terms.term());
			DocumentBuilder db = content.get(terms.term().field());
			// skipTo moves to the first posting at or after id, so a different doc() means this
			// term isn't in the document.
			tp.skipTo(id);
			if (tp.doc() != id) {
				continue;
			}

			for (int i = 0; i < tp.freq(); i++) {
				int pos = tp.nextPosition();
				if (pos >= 0) {
					db.setTerm(pos, terms.term().text());
				}
			}
		}

		final Iterator fields = indexedFields.iterator();
		return new StoredFields() {
			@Override
			public boolean next() throws IOException {
				if (!fields.hasNext()) {
					return false;
				}

				fieldName = (String) fields.next();
				values = new String[1];
				values[0] = content.get(fieldName).toString();
				return true;
			}
		};
	}
	
	/**
	 * Both dump helpers work on the shared reader and leave it open.
	 */
	public void dumpIndexToFile(PrintStream ps, boolean printSeed, List<String> ids) 
			throws IOException {
		new DumpIndexToFile().run(reader, ps, printSeed, ids);
	}

	public void dumpIndexDuplicatesToFile(PrintStream ps, PrintStream out) 
			throws IOException {
		new DumpIndexDuplicatesToFile().run(reader, ps, out);
	}

	public TermInfo getTopTerms(int num) throws Exception {
		return (getTopTerms(-1, num));
	}

	public TermInfo getTopTerms(String url, int num) throws Exception {
		Term searchTerm = new Term("uri", Base64.encode(url.getBytes("UTF-8")));
		TermQuery tq = new TermQuery(searchTerm);
		TopDocs hits = searcher.search(tq, 1000);

		if (hits.totalHits == 0) {
			throw new DumpIndexException("No document with uri " + url
					+ " was found.");
		}

		return getTopTerms(hits.scoreDocs[0].doc, num);
	}

	/**
	 * A negative id ranks terms across the whole index by docFreq; otherwise it ranks them by how
	 * often they occur in that document. The PriorityQueue is a min-heap of at most num entries
	 * whose head is the weakest term, and a new term replaces it only when strictly more frequent.
	 * num must be at least 1, since PriorityQueue rejects a capacity below 1. The cursor drains
	 * the heap, so results come lowest frequency first.
	 */
	public TermInfo getTopTerms(int id, int num) throws Exception {
		int freq;

		PriorityQueue<TopTerm> queue = new PriorityQueue<TopTerm>(num);

		TermEnum terms = reader.terms();
		while (terms.next()) {
			if (id >= 0) {
				TermDocs td = reader.termDocs(terms.term());
				td.skipTo(id);
				if (td.doc() != id) {
					continue;
				}

				freq = td.freq();
			} else {
				freq = terms.docFreq();
			}

			// For example, with num 2 and frequencies 5, 3 and 7, the heap holds 3 and 5, then 7
			// evicts 3, and the cursor yields 5 and then 7.
			if (queue.size() < num
					|| freq > queue.element().docFreq) {

				if (queue.size() == num) {
					queue.remove();
				}

				queue.add(new TopTerm(terms.term(), freq));
			}
		}

		return new TermInfo() {
			@Override
			public boolean next() throws IOException {
				if (queue.isEmpty()) {
					return false;
				}

				TopTerm tt = queue.remove();
				termText = tt.term.text();
				fieldName = tt.term.field();
				docFreq = tt.docFreq;
				return true;
			}
		};

	}

	/**
	 * Counts distinct (field, text) terms over all fields by walking the whole dictionary.
	 */
	public long getNumTerms() throws Exception {
		TermEnum terms = reader.terms();
		long count = 0;
		while (terms.next()) {
			count++;
		}

		return (count);
	}

	public long getNumTerms(String url) throws Exception {
		Term searchTerm = new Term("uri", Base64.encode(url.getBytes("UTF-8")));
		TermQuery tq = new TermQuery(searchTerm);
		TopDocs hits = searcher.search(tq, 1000);

		if (hits.totalHits == 0) {
			throw new DumpIndexException("No document with uri " + url
					+ " was found.");
		}

		return (getNumTerms(hits.scoreDocs[0].doc));
	}

	/**
	 * Counts the distinct terms present in one document, probing each term's postings with skipTo.
	 */
	public long getNumTerms(int id) throws Exception {
		TermEnum terms = reader.terms();
		long count = 0;

		while (terms.next()) {
			TermDocs td = reader.termDocs(terms.term());
			td.skipTo(id);
			if (td.doc() == id) {
				count++;
			}
		}

		return (count);
	}

	/**
	 * The private constructor limits subclasses to code inside DumpIndexTool; the getters are
	 * meaningful only after next() has returned true.
	 */
	public static abstract class TermInfo {
		/**
		 * Move enumeration to next term
		 */
		public abstract boolean next() throws IOException;

		protected String termText = null;
		protected String fieldName = null;
		protected int docFreq = 0;

		private TermInfo() {
		}

		public String getTermText() {
			return (termText);
		}

		public String getField() {
			return (fieldName);
		}

		public int getDocFreq() {
			return (docFreq);
		}
	}

	/**
	 * Each step exposes one field name with its values; values stays null until the first
	 * successful next().
	 */
	public static abstract class StoredFields {

		/**
		 * Move enumeration to next field
		 */
		public abstract boolean next() throws IOException;

		protected String fieldName = null;
		protected String[] values = null;

		private StoredFields() {
		}

		public String getFieldName() {
			return fieldName;
		}

		public int getNumberOfValues() {
			return values.length;
		}

		public String getValue(int i) {
			return values[i];
		}
	}

	/**
	 * docDetails is filled only by listDuplicateIndexDocuments, and isDeleted only by the listings
	 * that check deletion.
	 */
	public static abstract class DocumentInfo {
		/**
		 * Move enumeration to next document
		 */
		public abstract boolean next() throws IOException;

		protected String uri = null;
		protected int docId = 0;
		protected boolean isDeleted = false;
		protected String docDetails;

		private DocumentInfo() {
		}

		public String getDocumentURI() {
			return uri;
		}

		public int getDocumentId() {
			return docId;
		}

		public String getDocDetails() {
			return docDetails;
		}

		public boolean isDeleted() {
			return isDeleted;
		}
	}

	/**
	 * Compares two {@link FileInfo} instances for sorting.
	 */
	public static class FileInfoComparator implements
			Comparator<FileInfo> {
		/**
		 * Longer files sort first. The long difference is clamped into int range before the cast,
		 * so a gap of 3000000000 becomes Integer.MAX_VALUE instead of a wrapped sign. Equal
		 * lengths fall back to ascending name order.
		 */
		public int compare(FileInfo object1, FileInfo object2) {
			long lengthDiff = object2.fileLength
					- object1.fileLength;
			if (lengthDiff != 0) {
				return (int) Math.max(
						Math.min(lengthDiff, (long) Integer.MAX_VALUE),
						(long) Integer.MIN_VALUE);
			}
			return object1.fileName.compareTo(object2.fileName);
		}
	}

	/**
	 * Immutable information about a file in an index.
	 */
	public static class FileInfo {
		/**
		 * Package-private, so only code in this package creates instances.
		 */
		FileInfo(String name, long len) {
			fileName = name;
			fileLength = len;
		}

		/** Length of file in bytes */
		long fileLength;

		/** File name */
		String fileName;

		/** Length of file in bytes */
		public long length() {
			return fileLength;
		}

		/** File name */
		public String getName() {
			return fileName;
		}
	}

	/**
	 * Container for index information.
	 */
	public static class IndexInfo {
		/** Version of the current segments commit point */
		protected long version;

		/** Timestamp of the current segments commit point */
		protected long timestamp;

		/** Generation number of the current segments commit point */
		protected long generation;

		/** Filename from IndexCommit */
		protected String segmentsFileName;

		/**
		 * A list of all files in an index as reported by the IndexCommit for
		 * the current index.
		 */
		protected List<FileInfo> files;

		/**
		 * <p>
		 * The total sum of the sizes of all files in the committed index. This
		 * is computed by summing all of the lengths of the files in the files
		 * list.
		 * </p>
		 * <p>
		 * Note: For a live index this will not match the full folder byte size
		 * (that is, the sum of lengths of all files in the index folder). The
		 * index may have other files present as well, for example, superfluous
		 * files that remain after an index merge has completed.
		 * </p>
		 */
		protected long totalSize;

		/**
		 * The number of files in the index folder. Not related to the committed
		 * index.
		 */
		protected int fullFolderNumFiles;

		/**
		 * The size of all the files in the index folder. Not related to the
		 * committed index.
		 */
		protected long fullFolderSize;

		/**
		 * The number of documents in the index. Matches
		 * IndexReader.numDocs().
		 */
		protected int numDocs;

		/**
		 * The number of deleted documents in the index. Matches
		 * IndexReader.numDeletedDocs().
		 */
		protected int numDeleted;

		/** The number of segments this index has */
		protected int numSegments;

		/**
		 * The size of the committed index, which is (roughly) the sum of the
		 * sizes of the segments that are part of the commit point.
		 */
		protected long committedSize;

		public int getNumSegments() {
			return numSegments;
		}

		public long getCommittedSize() {
			return committedSize;
		}

		public long getVersion() {
			return version;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public long getGeneration() {
			return generation;
		}

		public String getSegmentsFileName() {
			return segmentsFileName;
		}

		public List<FileInfo> getFiles() {
			return files;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public int getFullFolderNumFiles() {
			return fullFolderNumFiles;
		}

		public long getFullFolderSize() {
			return fullFolderSize;
		}

		public int getNumDocs() {
			return numDocs;
		}

		public int getNumDeleted() {
			return numDeleted;
		}

		/**
		 * Deleted share of all slots, for example 10 deleted and 90 live give 0.1; with no live
		 * documents it returns 0 even when deletions exist.
		 */
		public double getDeletionRate() {
			if (numDocs == 0) {
				return 0;
			}
			return (double) numDeleted / (double) (numDocs + numDeleted);
		}
	}

	/**
	 * Ordered by ascending docFreq, which makes it the min-heap element in getTopTerms; the
	 * subtraction cannot overflow because frequencies are never negative.
	 */
	private static class TopTerm implements Comparable<TopTerm> {
		private Term term;
		private int docFreq;

		TopTerm(Term term, int docFreq) {
			this.term = term;
			this.docFreq = docFreq;
		}

		public int compareTo(TopTerm other) {
			return (docFreq - other.docFreq);
		}
	}

	/**
	 * Holds terms in an array indexed by position, starting at 100 slots; setTerm at 250 grows it
	 * to exactly 251.
	 */
	private static class DocumentBuilder {
		private String[] terms = new String[100];

		private void growArray(int newSize) {
			String[] newArray = new String[newSize];
			System.arraycopy(terms, 0, newArray, 0, terms.length);
			terms = newArray;
		}

		void setTerm(int index, String term) {
			if (terms.length <= index) {
				growArray(index + 1);
			}
			terms[index] = term;
		}

		/**
		 * Joins the filled slots in position order, each followed by one space, so the result ends
		 * in a space unless it is empty.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < terms.length; i++) {
				if (terms[i] != null) {
					sb.append(terms[i]);
					sb.append(" ");
				}
			}

			return (sb.toString());
		}
	}

}
