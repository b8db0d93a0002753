/*
 * Command-line entry point. It parses flags into public static fields that CheckCSSIndex and
 * CheckIndexBase read directly, opens the index directory, confirms an index exists, and opens a
 * searcher and its reader. It then runs one traversal: -terms or -dumpterms take precedence over
 * -search, which takes precedence over the default document walk. The finally block closes the
 * reader, searcher and directory, then flushes and closes the id file that writeId opens lazily.
 * Because all of this state is static, it holds one check at a time.
 */
package com.ibm.es.nuvo.checkindex;

import com.ibm.es.nuvo.search.SearcherFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * Command line utility to check a csearch index.
 */
public class CheckIndex
{
	public static final String _dashes = "-----------------------------------";
	/**
	 * Milliseconds between progress lines, compared against System.currentTimeMillis (30 seconds).
	 */
	public static final long reportInterval = 30000L;

	/**
	 * Set in main before any traversal runs; every check method reads it directly.
	 */
	public static IndexReader reader = null;
	public static IndexSearcher searcher = null;

	public static boolean showids = false;
	public static boolean dumpSummary = false;
	public static String idFilePath = null;
	public static boolean includeDeleted = false;
	public static boolean validateTerms = false;
	public static boolean dumpTerms = false;
	/**
	 * Created by writeId on the first id written when idFilePath is set; closed in main's finally
	 * block.
	 */
	public static FileWriter idFileWriter = null;
	public static BufferedWriter idWriter = null;

	public static void main(String[] args)
	{
		boolean verbose = false;
		boolean usepath = false;
		boolean terms = false;
		boolean search = false;

		// The index path is read from args[1], so at least two arguments are required. For
		// example, "x /idx" checks /idx, and args[0] is still scanned as a flag.
		if (args.length < 2)
		{
			System.out.println("Please supply the full path to the index on the command line");
			usage();
			return;
		}

		// Scan the command line arguments
		for (int i=0; i<args.length; i++)
		{
			if (args[i].compareToIgnoreCase("-help") == 0)
			{
				usage();
				return;
			}
			else if (args[i].compareToIgnoreCase("-verbose") == 0)
			{
				verbose = true;
			}
			else if (args[i].compareToIgnoreCase("-listids") == 0)
			{
				showids = true;
				// optional file name
				if (i+1 < args.length && !args[i+1].startsWith("-"))
				{
					idFilePath = args[i+1];
				}
			}
			else if (args[i].compareToIgnoreCase("-usepath") == 0)
			{
				usepath = true;
			}
			else if (args[i].compareToIgnoreCase("-terms") == 0)
			{
				validateTerms = true;
				terms = true;
			}
			else if (args[i].compareToIgnoreCase("-summary") == 0)
			{
				dumpSummary = true;
			}
			else if (args[i].compareToIgnoreCase("-deleted") == 0)
			{
				includeDeleted = true;
			}
			else if (args[i].compareToIgnoreCase("-search") == 0)
			{
				search = true;
			}
			else if (args[i].compareToIgnoreCase("-dumpterms") == 0)
			{
				// -dumpterms implies both the term traversal and term validation.
				terms = true;
				dumpTerms = true;
				validateTerms = true;
			}
		}
		
		if (verbose)
		{
			// Must run before CheckCSSIndex is constructed below, because the constructor copies
			// the static verbose flag into lg.
			CheckIndexBase.enableLogging();
			for (int i=0; i<args.length; i++)
			{
				System.out.println("args[" + i + "] [" + args[i] + "]");
			}
		}

		String indexPath = args[1];

		// For example, "/opt/idx" becomes "/opt/idx/data/text" on Unix-like systems.
		if (!usepath)
			indexPath += File.separator + "data" + File.separator + "text";

		System.out.println("Check CSS index located at: " + indexPath);

		FSDirectory directory = null;

		try
		{
			directory = SearcherFactory.createDirectory(new File(indexPath), null, true);
			if (verbose) System.out.println("obtained directory: " + directory.toString());
		}
		catch (IOException e)
		{
			throw new RuntimeException("Failed to obtain directory object: " + indexPath, e);
		}

		boolean exists = false;
		try
		{
			exists = IndexReader.indexExists(directory);
			if (!exists)
			{
				System.out.println("The index doesn't exist: " + indexPath);
				directory.close();
				return;
			}
		}
		catch (IOException e)
		{
			directory.close();
			throw new RuntimeException("Failed to determine if index exists: " + indexPath, e);
		}

		searcher = null;
		CheckCSSIndex checker = new CheckCSSIndex();

		try
		{
			searcher = new IndexSearcher(directory);
			if (verbose) System.out.println("allocated searcher: " + searcher.toString());
			reader = searcher.getIndexReader();
			if (verbose) System.out.println("allocated index reader: " + reader.toString());

			// Only one traversal runs, even when several mode flags are given.
			if (terms)
			{
				checker.checkViaTerms();
			}
			else if (search)
			{
				// use the search API
				checker.checkViaAllDocsSearch();
			}
			else
			{
				checker.check();
			}
		}
		catch (CorruptIndexException e1)
		{
			throw new RuntimeException("Index is corrupted: " + indexPath, e1);
		}
		catch (IOException e2)
		{
			throw new RuntimeException("Failed to create searcher for index: " + indexPath, e2);
		}
		finally
		{
			// The reader is closed before the searcher that supplied it.
			if (reader != null)
			{
				try
				{
					reader.close();
					if (verbose) System.out.println("closed reader");
				}
				catch (Exception e)
				{
					System.out.println("Failed to close reader for index: " + indexPath + " : " + e.getLocalizedMessage());
				}
			}
			if (searcher != null)
			{
				try
				{
					searcher.close();
					if (verbose) System.out.println("closed searcher");
				}
				catch (IOException e)
				{
					System.out.println("Failed to close searcher for index: " + indexPath + " : " + e.getLocalizedMessage());
				}
			}
			directory.close();
			if (verbose) System.out.println("closed directory");
			// Closing the BufferedWriter also closes the FileWriter underneath it.
			if (idWriter != null)
			{
				try
				{
					idWriter.flush();
					idWriter.close();
				}
				catch (Exception e)
				{
					System.out.println("Failed to flush and close Ids file [" + idFilePath + "] " + e.getLocalizedMessage());
				}
			}
		}
	}

	private static void usage()
	{
		System.out.println("usage");
		System.out.println("checkCSSIndex.sh/bat <index-path>");
		System.out.println("  check options (default is to iterate over the documents):");
		System.out.println("    -terms (check index via terms)");
		System.out.println("    -dumpterms (check index via terms and dump the terms)");
		System.out.println("    -search (check index via search)");
		System.out.println("  additional parameters:");
		System.out.println("    -listids [filename] (write document ids to console or file)");
		System.out.println("    -deleted (process deleted documents)");
		System.out.println("    -summary (show content summary of invalid documents)");
		System.out.println("    -usepath (use the supplied index-path as is, don't append data directory)");
	}

}
