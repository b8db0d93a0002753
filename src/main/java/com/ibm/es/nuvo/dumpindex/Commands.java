/*
 * Defines the index dump tool's commands as anonymous Command subclasses made by factory methods.
 * Command.execute first handles a lone "help" argument and otherwise calls run. Each run checks
 * its argument count with check, reads "-id <n>" forms with id, calls one DumpIndexTool method and
 * prints the result through printDocuments, printFields or printTerms. Those three walk a
 * cursor-like result by calling next until it returns false and reading its getters in between, so
 * nothing may call next on the same result elsewhere while printing.
 */
package com.ibm.es.nuvo.dumpindex;

import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * The commands of {@link DumpIndex}: each public static method without parameters returns the
 * command of its name. A command given "help" as its only argument prints its usage; wrong
 * arguments make it throw IllegalArgumentException, for which DumpIndex prints the usage.
 */
public class Commands {

	/**
	 * A command of the tool.
	 */
	public static abstract class Command {
		private final String usage;

		private final String description;

		Command(String usage, String description) {
			this.usage = usage;
			this.description = description;
		}

		public void printUsage(PrintStream out) {
			// Pads the usage to 45 characters, left-aligned, so descriptions line up in a column;
			// for "info" the description starts after 41 spaces.
			out.println(String.format("%-45s %s", usage, description));
		}

		public void execute(String[] args, DumpIndexTool tool, InputStream in, PrintStream out, PrintStream err) throws Exception {
			// The check is for exactly one argument equal to "help", so "search help" prints the
			// usage instead of searching for the term help, while "help x" reaches run.
			if (args.length == 1 && args[0].equals("help")) {
				printUsage(out);
				return;
			}
			run(args, tool, out);
		}

		/**
		 * Gets the command's arguments exactly as execute received them; throwing
		 * IllegalArgumentException here signals bad arguments.
		 */
		abstract void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception;
	}

	public static Command info() {
		return new Command("info", "prints the commit point, segments, files and document counts of the index") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				DumpIndexTool.IndexInfo info = tool.getIndexInfo();
				out.println("Segments file: " + info.getSegmentsFileName() + ", version " + info.getVersion() + ", generation "
						+ info.getGeneration() + ", timestamp " + info.getTimestamp());
				out.println("Segments: " + info.getNumSegments() + ", committed size: " + info.getCommittedSize());
				out.println("Documents: " + info.getNumDocs() + ", deleted: " + info.getNumDeleted() + ", deletion rate: "
						+ info.getDeletionRate());
				for (DumpIndexTool.FileInfo file : info.getFiles()) {
					out.println("  " + file.getName() + " " + file.length());
				}
				out.println("Files: " + info.getFiles().size() + ", size " + info.getTotalSize() + " (folder: "
						+ info.getFullFolderNumFiles() + " files, " + info.getFullFolderSize() + " bytes)");
			}
		};
	}

	public static Command numDocs() {
		return new Command("numDocs", "prints the number of documents and of deleted documents") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) {
				out.println("Documents: " + tool.numDocs() + ", deleted: " + tool.numDeletions());
			}
		};
	}

	public static Command search() {
		return new Command("search [<field>] <term> [<uri>]", "lists the documents holding the term (in the field, with the uri)") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				// One argument is a term, two are field and term, three add a uri; any other count
				// throws.
				check(args, 1, 3);
				printDocuments(args.length == 1 ? tool.search(args[0])
						: args.length == 2 ? tool.search(args[0], args[1]) : tool.search(args[0], args[1], args[2]), out);
			}
		};
	}

	public static Command hits() {
		return new Command("hits [<field>] <term>", "prints the number of documents holding the term") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				check(args, 1, 2);
				// The argument count picks the overload: one argument is a term alone, two are
				// field then term.
				out.println("Hits: " + (args.length == 1 ? tool.hits(args[0]) : tool.hits(args[0], args[1])));
			}
		};
	}

	public static Command list() {
		return new Command("list [-deleted]", "lists the documents (with the slots of deleted ones)") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				check(args, 0, 1);
				// The flag is true only when there are no arguments; the text of a single argument
				// is not compared, so any one argument passes false.
				printDocuments(tool.listDocuments(args.length == 0), out);
			}
		};
	}

	public static Command listDeleted() {
		return new Command("listDeleted", "lists the deleted documents") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				printDocuments(tool.listDeletedDocuments(), out);
			}
		};
	}

	public static Command listDuplicates() {
		return new Command("listDuplicates", "lists the documents indexed more than once") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				printDocuments(tool.listDuplicateIndexDocuments(), out);
			}
		};
	}

	public static Command isDeleted() {
		return new Command("isDeleted <uri>", "tells whether the document is deleted") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 1);
				out.println(args[0] + (tool.isDeleted(args[0]) ? " is deleted" : " is not deleted"));
			}
		};
	}

	public static Command deleteDoc() {
		return new Command("deleteDoc <index number>", "deletes the document of the index number") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 1);
				tool.deleteIndexDoc(args[0]);
				out.println("Index number " + args[0] + " deleted");
			}
		};
	}

	public static Command deleteDuplicates() {
		return new Command("deleteDuplicates", "deletes the older copies of documents indexed more than once") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				// The same stream receives both outputs of the tool method.
				tool.deleteDuplicateIndexDocs(out, out);
			}
		};
	}

	public static Command dictionary() {
		return new Command("dictionary [<field>]", "lists the terms (of the field) with their document frequency") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				check(args, 0, 1);
				printTerms(args.length == 0 ? tool.dumpDictionary() : tool.dumpDictionary(args[0]), out);
			}
		};
	}

	public static Command storedFields() {
		return new Command("storedFields <uri> | -id <index number>", "prints the stored fields of the document") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 2);
				// Two arguments must be "-id" and a number, read by id; one argument is taken as a
				// uri.
				printFields(args.length == 2 ? tool.dumpStoredFields(id(args)) : tool.dumpStoredFields(args[0]), out);
			}
		};
	}

	public static Command tokenVector() {
		return new Command("tokenVector <uri> [<read mode>]", "prints the token vectors of the document's tokenized fields") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 2);
				// The read mode defaults to 0; a non-numeric mode throws NumberFormatException,
				// which is a subclass of IllegalArgumentException.
				printFields(tool.dumpTokenVector(args[0], args.length == 2 ? Integer.parseInt(args[1]) : 0), out);
			}
		};
	}

	public static Command payloads() {
		return new Command("payloads <field> <term>+", "prints the payloads of the terms in the field") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 2, Integer.MAX_VALUE);
				// Everything after the field is a term, e.g. "payloads body a b" gives field body
				// and terms a and b.
				printFields(tool.dumpPayloads(args[0], Arrays.copyOfRange(args, 1, args.length)), out);
			}
		};
	}

	public static Command norms() {
		return new Command("norms <uri>", "prints the norms of the document's fields") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 1);
				printFields(tool.getNorms(args[0]), out);
			}
		};
	}

	public static Command reconstruct() {
		return new Command("reconstruct <uri> | -id <index number>", "rebuilds the document's fields from the index terms") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 2);
				printFields(args.length == 2 ? tool.reconstructDocument(id(args)) : tool.reconstructDocument(args[0]), out);
			}
		};
	}

	public static Command topTerms() {
		return new Command("topTerms <number> [<uri> | -id <index number>]", "lists the most frequent terms (of the document)") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 1, 3);
				// The first argument is the count; a non-number throws NumberFormatException, an
				// IllegalArgumentException.
				int num = Integer.parseInt(args[0]);
				// The remaining arguments select the document: none means the whole index, one is
				// a uri, two must be "-id <n>"; e.g. "topTerms 10 -id 5" gives doc = {"-id","5"}
				// and getTopTerms(5, 10).
				String[] doc = Arrays.copyOfRange(args, 1, args.length);
				printTerms(doc.length == 0 ? tool.getTopTerms(num)
						: doc.length == 2 ? tool.getTopTerms(id(doc), num) : tool.getTopTerms(doc[0], num), out);
			}
		};
	}

	public static Command numTerms() {
		return new Command("numTerms [<uri> | -id <index number>]", "prints the number of terms (of the document)") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws Exception {
				check(args, 0, 2);
				// Same selection as topTerms, but on all arguments: none for the index, one uri,
				// or "-id <n>".
				out.println("Terms: " + (args.length == 0 ? tool.getNumTerms()
						: args.length == 2 ? tool.getNumTerms(id(args)) : tool.getNumTerms(args[0])));
			}
		};
	}

	public static Command dumpToFile() {
		return new Command("dumpToFile <file> [-seed] [<uri>*]", "writes the terms and positions of the documents to the file") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				check(args, 1, Integer.MAX_VALUE);
				// "-seed" is recognised only as the second argument; anywhere later it is taken as
				// a uri.
				boolean seed = args.length > 1 && args[1].equals("-seed");
				// For "dumpToFile out.txt -seed a b" the ids are a and b; for "dumpToFile out.txt"
				// the list is empty.
				List<String> ids = Arrays.asList(args).subList(seed ? 2 : 1, args.length);
				// The file is written as UTF-8 without autoflush, so closing it in the finally
				// block is what flushes the output, even when the dump throws.
				PrintStream file = new PrintStream(new FileOutputStream(args[0]), false, "UTF-8");
				try {
					// An empty uri list is passed as null rather than as an empty list.
					tool.dumpIndexToFile(file, seed, ids.isEmpty() ? null : ids);
				} finally {
					file.close();
				}
				// Printed only when the dump returns without an exception.
				out.println("Index written to " + args[0]);
			}
		};
	}

	public static Command dumpDuplicatesToFile() {
		return new Command("dumpDuplicatesToFile <file>", "writes the documents indexed more than once to the file") {
			void run(String[] args, DumpIndexTool tool, PrintStream out) throws IOException {
				check(args, 1, 1);
				PrintStream file = new PrintStream(new FileOutputStream(args[0]), false, "UTF-8");
				try {
					// The console stream goes to the tool as its second argument; this command
					// prints no message of its own afterwards.
					tool.dumpIndexDuplicatesToFile(file, out);
				} finally {
					file.close();
				}
			}
		};
	}

	/**
	 * Both bounds are inclusive; the exception carries no message.
	 */
	private static void check(String[] args, int min, int max) {
		if (args.length < min || args.length > max) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Callers pass exactly two arguments, so args[1] exists; a non-number there throws
	 * NumberFormatException.
	 */
	private static int id(String[] args) {
		if (!args[0].equals("-id")) {
			throw new IllegalArgumentException();
		}
		return Integer.parseInt(args[1]);
	}

	private static void printDocuments(DumpIndexTool.DocumentInfo docs, PrintStream out) throws IOException {
		int count = 0;
		while (docs.next()) {
			count++;
			// The document URI arrives in base64 and is decoded as UTF-8; a null URI prints as an
			// empty string.
			String uri = docs.getDocumentURI() == null ? "" : InyoUtil.base64ToString(docs.getDocumentURI(), "UTF-8");
			// Each line is the document id, a tab, "(deleted) " for deleted slots, the uri, and a
			// tab with details only when details are present.
			out.println(docs.getDocumentId() + "\t" + (docs.isDeleted() ? "(deleted) " : "") + uri
					+ (docs.getDocDetails() == null ? "" : "\t" + docs.getDocDetails()));
		}
		// The count is printed even when no document matched, as "0 documents".
		out.println(count + " documents");
	}

	private static void printFields(DumpIndexTool.StoredFields fields, PrintStream out) throws IOException {
		while (fields.next()) {
			// Each value goes on its own "name: value" line; a field with no values prints
			// nothing.
			for (int i = 0; i < fields.getNumberOfValues(); i++) {
				out.println(fields.getFieldName() + ": " + fields.getValue(i));
			}
		}
	}

	private static void printTerms(DumpIndexTool.TermInfo terms, PrintStream out) throws IOException {
		while (terms.next()) {
			// Prints one line per term as field:text, a tab, then the number of documents holding
			// the term.
			out.println(terms.getField() + ":" + terms.getTermText() + "\t" + terms.getDocFreq());
		}
	}
}
