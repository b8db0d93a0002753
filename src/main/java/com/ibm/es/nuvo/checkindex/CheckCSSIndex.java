/*
 * Validates the `_binary_id` stored field of documents in a Lucene index using one of three
 * traversals: walking document numbers up to maxDoc (check), walking every term and its postings
 * (checkViaTerms), or a match-all search (checkViaAllDocsSearch). Each traversal reads the static
 * reader, searcher and option flags on CheckIndex and sends each id to checkBinaryId, which
 * Base64-decodes it and tests the text with isId. Results go into this instance's counters and
 * invalidItems. Each traversal ends with report. The counters are never reset, so a second
 * traversal on the same instance adds to the first one's totals.
 */
package com.ibm.es.nuvo.checkindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * class CheckCSSIndex checks the index for invalid documents.
 *
 */
public class CheckCSSIndex extends CheckIndexBase
{
	/**
	 * Running totals printed by report. deletedCount counts every deleted document met, whether it
	 * is then skipped or checked. exceptionCount counts documents whose read threw.
	 */
	private int checkedCount = 0;
	private int deletedCount = 0;
	private int validCount = 0;
	private int invalidCount = 0;
	private int exceptionCount = 0;
	/**
	 * Documents that failed validation or threw while being read; report prints one block per
	 * entry.
	 */
	private ArrayList<CheckIndexItem> invalidItems = new ArrayList<CheckIndexItem>();
	
	/**
	 * Construction.
	 */
	public CheckCSSIndex()
	{
		if (lg) log("construction");
	}

	/**
	 * Fetch all the documents and extract and validate each document's binary id.
	 */
	public void check()
	{
		if (lg) log("check");
		
		long startTm;
		long nextReportTime;
		boolean deleted;
		
		// numDocs excludes deleted documents, but the loop below runs to maxDoc, which also covers
		// deleted slots; for example, 100 live and 5 deleted documents give 105 iterations.
		out("Checking " + CheckIndex.reader.numDocs() + " documents" + " (" + CheckIndex.reader.numDeletedDocs() + " deleted docs)");

		startTm = System.currentTimeMillis();
		nextReportTime = System.currentTimeMillis() + CheckIndex.reportInterval;
		
		for (int i=0; i<CheckIndex.reader.maxDoc(); i++)
		{
			// Prints progress at most once per reportInterval, timed from the previous progress
			// line.
			if (System.currentTimeMillis() > nextReportTime)
			{
				out("Checked " + checkedCount + " items in " + (System.currentTimeMillis() - startTm) + " ms");
				nextReportTime = System.currentTimeMillis() + CheckIndex.reportInterval;
			}
			// Counted before the deletion test, so skipped deleted slots are included and the
			// final count equals maxDoc.
			checkedCount++;
			
			deleted = false;
			try
			{
				// Deleted documents are skipped unless -deleted was given. When they are included
				// they are validated as usual, but the deleted flag is carried into the id listing
				// and the item.
				if (CheckIndex.reader.isDeleted(i))
				{
					deletedCount++;
					if (!CheckIndex.includeDeleted)
					{
						if (lg) log("skip deleted document: " + i);
						continue;
					}
					deleted = true;
					if (lg) log("include deleted document: " + i);
				}
				
				if (lg) log("get document " + i);
				Document doc = CheckIndex.reader.document(i);

				if (lg) log("obtained document: " + doc.toString());
				
				String binid = doc.get("_binary_id");
				if (lg) log("" + i + " " + binid);
				// A null result means the id is valid; otherwise the returned reason text is
				// stored on the item.
				String error = checkBinaryId(binid, i, deleted);
				if (error == null)
				{
					validCount++;
				}
				else
				{
					invalidItems.add(new CheckIndexItem(doc, i, error, deleted));
					invalidCount++;
				}
			}
			catch (CorruptIndexException e1)
			{
				// The item has no Document, so report prints only its number and message.
				invalidItems.add(new CheckIndexItem(i, e1, deleted));
				out("Item (" + i + ") threw CorruptIndexException: " + e1.getLocalizedMessage());
				exceptionCount++;
			}
			catch (IOException e2)
			{
				invalidItems.add(new CheckIndexItem(i, e2, deleted));
				out("Item (" + i + ") threw IOException: " + e2.getLocalizedMessage());
				exceptionCount++;
			}
		}
		report(startTm);
	}
	
	/**
	 * Prints elapsed time and totals, then one block per recorded item. A block with a Document
	 * also shows the raw id, its UTF-8 bytes in hex and its decoded text (empty if decoding
	 * fails), plus the first summary value when -summary is set.
	 */
	private void report(long startTm)
	{
		if (lg) log("report");

		out(CheckIndex._dashes);
		out("Checked " + checkedCount + " items in " + (System.currentTimeMillis() - startTm) + " ms");
		out(validCount + " valid items, " + deletedCount + " deleted items, " + invalidCount + " invalid items, " + exceptionCount + " item exceptions");
		if (invalidCount > 0 || exceptionCount > 0)
		{
			// Checked only when the JVM runs with assertions enabled.
			assert(invalidItems.size() > 0);
			out(CheckIndex._dashes);
			out("***** Invalid CSS index items *****");
			out(CheckIndex._dashes);

		}
		for (int i=0; i< invalidItems.size(); i++)
		{
			CheckIndexItem item = invalidItems.get(i);
			out("Item      : " + item.sequence);
			out("Reason    : " + item.reason);
			if (item.doc != null)
			{
				String binid = item.doc.get("_binary_id");
				out("Binary Id : " + binid);
				out("<hex>     : " + stringToHex(binid));
				out("<decoded> : " + base64decodeHandleException(binid));
				
				if (item.termPosition != null)
				{
				}
				if (CheckIndex.dumpSummary)
				{
					out("<summary>");
					String summary = item.getSummary();
					if (summary != null)
						out(summary);
				}
			}		
			out(CheckIndex._dashes);
		}
	}
	
	/**
	 * Returns null when binid Base64-decodes to text that isId accepts; otherwise it prints a line
	 * and returns a short reason. With -listids, writeId is called for every id that decodes,
	 * whether it is valid or not.
	 */
	private String checkBinaryId(String binid, int item, boolean deleted)
	{
		if (lg) log("checkBinaryId: " + binid + " (" + item + ")");

		if (binid == null) 
		{
			out("Item (" + item + ") binary id is null");
			return "null binary id";
		}
		
		//
		// Second, see if the returned binary id is a base64 representation of ID value.
		//
		String vs = null;
		try
		{
			// A malformed Base64 value or a byte sequence that cannot be decoded throws here and
			// is handled by the catch below.
			vs = base64decode(binid);
			if (lg) log("binary id: " + vs);
			if (CheckIndex.showids)
				writeId(vs, item, deleted);
			if (isId(vs))
			{
				return null;
			}
			
			out("Item (" + item + ") is not a valid CSS Id [" + vs + "]");
			return "binary id not GUID value";

			
		}
		catch (Exception e)
		{
			out("Item (" + item + ") threw exception during Base64 decode (" + e.getLocalizedMessage() + ") [" + binid + "]");
			return "binary id not base64 value (" + e.getLocalizedMessage() + ")";
		}
    }

	/**
	 * Visits each term and then each document containing it, so a document with several terms is
	 * checked once per term and the counters count postings rather than documents. The ids map
	 * keeps only the first invalid item for each distinct binary id, so report lists each bad id
	 * once.
	 */
	public void checkViaTerms()
	{
		if (lg) log("checkViaTerms");

		out("Checking " + CheckIndex.reader.numDocs() + " documents" + " (" + CheckIndex.reader.numDeletedDocs() + " deleted docs)");
		HashMap<String, Boolean> ids = new HashMap<String, Boolean>();
		long startTm = System.currentTimeMillis();
		long nextReportTime = System.currentTimeMillis() + CheckIndex.reportInterval;
		boolean deleted;
		// Built only when -dumpterms is given. It collects each distinct term text, in sorted
		// order, and prints them at the end. With only -terms, a null map is passed and every term
		// is validated.
		SortedMap<String, Boolean> termmap = null;
		if (CheckIndex.validateTerms && CheckIndex.dumpTerms)
			termmap = new TreeMap<String, Boolean>();
		
		try
		{
			TermEnum terms = CheckIndex.reader.terms();
			
			if (lg) log("obtained TermEnum: " + terms.toString());
			
			Term term;
			// Running posting index; it is used only in log output.
			int idx = -1;
			while (terms.next())
			{
				if (System.currentTimeMillis() > nextReportTime)
				{
					out("Checked " + checkedCount + " items in " + (System.currentTimeMillis() - startTm) + " ms");
					nextReportTime = System.currentTimeMillis() + CheckIndex.reportInterval;
				}
				
				term = terms.term();
				if (lg) log("obtained term: " + term.text());
				if (CheckIndex.validateTerms)
					validateTerm(term, termmap);
				TermPositions tp = CheckIndex.reader.termPositions(term);
				if (lg) log("obatined term positions: " + tp.toString());
				while (tp.next())
				{
					idx++;
					try
					{
						deleted = false;
						if (CheckIndex.reader.isDeleted(tp.doc()))
						{
							deletedCount++;
							if (!CheckIndex.includeDeleted)
							{
								continue;
							}
							deleted = true;
						}
						
						Document doc = CheckIndex.reader.document(tp.doc());
						String binid = doc.get("_binary_id");
						if (lg) log("" + idx + " " + binid);
						checkedCount++;
						String error = checkBinaryId(binid, tp.doc(), deleted);
						if (error != null)
						{
							invalidCount++;
							
							// HashMap accepts a null key, so all documents with a null binary id
							// collapse into a single reported item.
							if (ids.get(binid) == null)
							{
								if (lg) log("*** adding id: " + binid);
								ids.put(binid, Boolean.TRUE);
								invalidItems.add(new CheckIndexItem(doc, tp.doc(), error, tp, deleted));
							}
						}
						else
						{
							validCount++;
						}
					}
					catch (Exception e)
					{
						invalidItems.add(new CheckIndexItem(0, e, false));
						out("TermPositions extract document threw Exception: " + e.getLocalizedMessage());
						exceptionCount++;
					}
				}
			}
		}
		catch (IOException e)
		{
			// An I/O failure while enumerating terms ends the whole check, and no report is
			// printed.
			throw new RuntimeException("Index check failed: " + e.getLocalizedMessage(), e);
		}
		if (termmap != null)
		{
			out("dump terms (" + termmap.size() + ")");
			Iterator<String> it = termmap.keySet().iterator();
			while (it.hasNext())
				out(it.next());
		}
		report(startTm);
	}
	
	/**
	 * Asks for Integer.MAX_VALUE hits so that every match comes back in one TopDocs array. Items
	 * and the id listing use the hit index i, not the Lucene document number doc.doc, so their
	 * numbers can differ from those printed by check.
	 */
	public void checkViaAllDocsSearch()
	{
		if (lg) log("checkViaAllDocsSearch");

		long startTm = System.currentTimeMillis();
		long nextReportTime = System.currentTimeMillis() + CheckIndex.reportInterval;
		boolean deleted;
		
		Query query = new MatchAllDocsQuery();

		if (lg) log("query: " + query.toString());
		
		try
		{
			TopDocs docs = CheckIndex.searcher.search(query, Integer.MAX_VALUE);
			
			out("Completed search, checking " + docs.totalHits + " documents");
			if (lg) log("total hits: " + docs.totalHits + ", docs.scoreDocs.length=" + docs.scoreDocs.length);
			for (int i=0; i<docs.scoreDocs.length; i++)
			{
				if (System.currentTimeMillis() > nextReportTime)
				{
					out("Checked " + checkedCount + " items in " + (System.currentTimeMillis() - startTm) + " ms");
					nextReportTime = System.currentTimeMillis() + CheckIndex.reportInterval;
				}
				
				ScoreDoc doc = docs.scoreDocs[i];
				// The document is loaded before the deletion test, so deleted hits are read even
				// when they are then skipped.
				Document d = CheckIndex.searcher.getIndexReader().document(doc.doc);
				if (lg) log(""+i + " docid=" + doc.doc + " " + base64decodeHandleException(d.get("_binary_id"))
					+ ", isDeleted: " + CheckIndex.searcher.getIndexReader().isDeleted(doc.doc));
				
				deleted = false;
				if (CheckIndex.searcher.getIndexReader().isDeleted(doc.doc))
				{
					deletedCount++;
					if (!CheckIndex.includeDeleted)
					{
						continue;
					}
					deleted = true;
				}
				checkedCount++;
				if (lg) log("obtained document: " + d.toString());
				
				String binid = d.get("_binary_id");
				if (lg) log("" + i + " " + binid);
				String error = checkBinaryId(binid, i, deleted);
				if (error == null)
				{
					validCount++;
				}
				else
				{
					invalidItems.add(new CheckIndexItem(d, i, error, deleted));
					invalidCount++;
				}
			}
		}
		catch (IOException e)
		{
			// A search failure ends the check without printing a report.
			throw new RuntimeException("searcher.search failed", e);
		}
		report(startTm);
	}

	/**
	 * Prints each character below 15 in the term text, except a value of 1 in the last position.
	 * For example, "ab" followed by char 1 passes, while "a", char 3, "b" is reported at position
	 * 1. When a termmap is given, a text already seen returns early, so each distinct text is
	 * checked once.
	 */
	private void validateTerm(Term term, SortedMap<String, Boolean> termmap)
	{
		if (lg) log("validateTerm: " + term.toString());
		
		String txt = term.text();
		if (txt != null)
		{
			if (termmap != null)
			{
				if (termmap.get(txt) != null)
					return;
				
				termmap.put(txt, Boolean.TRUE);
			}
			for (int i=0; i<txt.length(); i++)
			{
				char c = txt.charAt(i);
				if (c < 15)
				{
					// A trailing char of 1 is accepted at the end of a term.
					if (i == (txt.length() - 1) && c == 1)
					{
						continue;
					}
					out("Invalid character in term [" + txt + "] length " + txt.length() + ", position " + i + ", char[" + new Integer(c) + "]");
				}
			}
		}
	}
}
