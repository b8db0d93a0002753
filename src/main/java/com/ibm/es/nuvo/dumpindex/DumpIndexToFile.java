/*
 * Dumps the postings of a Lucene index as readable text, one block per document. run walks every
 * term in the reader with its positions and groups each occurrence by the document's _binary_id
 * value into a DmpDoc, and within that into a DmpField of term, position and payload entries.
 * Documents are then sorted by id, fields by name and entries by position, and each document is
 * printed with one line per field. A non-empty id list limits the output to those documents, which
 * are first resolved to Lucene document numbers.
 */
package com.ibm.es.nuvo.dumpindex;

import com.ibm.es.nuvo.util.Base64;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;

/**
 * 
 * This class is used to translate each doc Text Indexes into files for analysis
 *
 */



public class DumpIndexToFile {
	
	/**
	 * Renders payload bytes as signed decimal values in brackets, e.g. bytes 1 and -2 give
	 * "[1,-2]". A null or empty payload gives an empty string, so DmpTermPosition.toString shows
	 * just term@position.
	 */
	static String payloadToString (byte[] payload) {
		if (payload != null && payload.length != 0) {
			StringBuffer str = new StringBuffer();
			str.append("[");
			for (int j=0; j<payload.length; j++) {
				str.append(payload[j]);
				if (j < payload.length-1) {
					str.append(",");
				}
			}
			str.append("]");
			return str.toString();
		} else {
			return "";
		}
	}

	class DmpTermPosition {
		public String term;
		public int position;
		public byte [] payload;
		
		public DmpTermPosition (String term, int position, byte [] payload) {
			this.term = term;
			this.position = position;
			this.payload = payload;
		}
		
		@Override
		public String toString() {
			return term + "@" + position + payloadToString (payload);
		}
	}
	
	class DmpTermPositionComparator implements Comparator<DmpTermPosition> {
		@Override
		public int compare(DmpTermPosition o1, DmpTermPosition o2) {
			// Orders by position first. On a tie, it compares the first payload byte when both
			// entries have a payload, otherwise the term text. E.g. two terms at position 3 with
			// payloads [2] and [1] put the [1] entry first.
			int positionDiff = o1.position-o2.position;
			if (positionDiff != 0) {
				return positionDiff;
			} else {
				if (o1.payload != null && o1.payload.length > 0 && o2.payload != null && o2.payload.length > 0) {
					int payloadDiff = (o1.payload [0] - o2.payload [0]);
					if (payloadDiff == 0) {
						return o1.term.compareTo(o2.term);
					} else {
						return payloadDiff;
					}
				} else {
					return o1.term.compareTo(o2.term);
				}
			}
		}
	}
	
	class DmpField {
		public String name;
		public List<DmpTermPosition> terms;
		
		public DmpField (String name) {
			this.name = name;
			terms = new ArrayList<DmpTermPosition> ();
		}
		
		public void addPosition (String term, int position, byte [] payload) {
			terms.add(new DmpTermPosition(term, position, payload));
		}
		
		public void sortTerms () {
			Collections.sort (terms, new DmpTermPositionComparator());
		}
		
		public String toString (boolean printSeed) {
			// Unless printSeed is set, the entries of the _seed field are hidden behind a fixed
			// placeholder.
			if (!printSeed && name.equals("_seed")) {
				return "_seed: <seed>";
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append(name + ": ");
				boolean first = true;
				for (DmpTermPosition term: terms) {
					if (first) {
						first = false;
					} else {
						buf.append(" ");
					}
					buf.append(term.toString());
				}
				return buf.toString();
			}
		}
	}
	
	class DmpFieldComparator implements Comparator<DmpField> {
		@Override
		public int compare(DmpField o1, DmpField o2) {
			return o1.name.compareTo(o2.name);
		}
	}
	
	class DmpDoc {
		public String id;
		/**
		 * Document number in the reader at which this id was first seen; it is exposed by
		 * getLuceneId and not used in the output.
		 */
		int luceneId;
		public List<DmpField> fields;
		
		public DmpDoc (String id, int luceneId) {
			this.id = id;
			this.luceneId = luceneId;
			fields = new ArrayList<DmpField> ();
		}
		
		/**
		 * Linear lookup that creates and appends the field on first use, so each field name occurs
		 * once per document.
		 */
		private DmpField getField (String fieldName) {
			for (DmpField field: fields) {
				if (field.name.equals(fieldName)) {
					return field;
				}
			}
			DmpField field = new DmpField(fieldName);
			fields.add(field);
			return field; 
		}
		
		public void addPosition (String fieldName, String term, int position, byte [] payload) {
			getField(fieldName).addPosition(term, position, payload);
		}
		
		/**
		 * Must run before toString for ordered output: fields are sorted by name, then each
		 * field's entries by DmpTermPositionComparator.
		 */
		public void sort () {
			Collections.sort (fields, new DmpFieldComparator());
			for (DmpField field: fields) {
				field.sortTerms();
			}
		}
		
		public String toString (boolean printSeed) {
			StringBuffer buf = new StringBuffer();
			for (DmpField field: fields) {
				buf.append (field.toString(printSeed));
				buf.append ("\n");
			}
			return buf.toString();
		}

		public int getLuceneId() {
			return luceneId;
		}
	}
	
	class DmpDocComparator implements Comparator<DmpDoc> {
		@Override
		public int compare(DmpDoc o1, DmpDoc o2) {
			return o1.id.compareTo(o2.id);
		}
	}
	
	public void run (IndexReader reader, PrintStream out, boolean printSeed, List<String> ids) throws IOException {
		Map<Integer,String> luceneIds = null;
		// With a non-empty id list, each id is looked up in _binary_id as given. If no posting
		// matches, it is looked up again as the Base64 of its UTF-8 bytes. A found document's
		// number is mapped to the caller's id.
		if (ids != null && ids.size() > 0) {
			luceneIds = new HashMap<Integer,String>(ids.size());
			for (String id: ids) {
				TermDocs td = reader.termDocs(new Term("_binary_id",id));
				boolean hasNext = td.next();
				if (!hasNext) {
					String base64id = Base64.encode(id.getBytes(StandardCharsets.UTF_8));
					td = reader.termDocs(new Term("_binary_id",base64id));
					hasNext = td.next();
				}
				if (hasNext) {
					Integer luceneId = td.doc();
					// Two given ids that resolve to the same document are reported, and the later
					// id overwrites the mapping.
					if (luceneIds.containsKey(luceneId)) {
						System.err.println("ERROR: More than one given document with id=" + id + " (Lucene id=" + luceneId + ")");
					}
					luceneIds.put(luceneId,id);
					// A second posting for the same term means the index holds duplicate ids; only
					// the first document number is kept.
					if (td.next()) {
						System.err.println("ERROR: More than one document in index with id=" + id);
					}
				} else {
					System.err.println("WARNING: No document with id=" + id);
				}
			}
		}
		Map<String,DmpDoc> docs = new HashMap<String,DmpDoc>();
		TermEnum te = reader.terms ();
		// Visits every term of every field and, for each term, every document containing it.
		while (te.next ()) {
			Term t = te.term();
			TermPositions tp = reader.termPositions(t);
			while (tp.next()) {
				String id = null;
				if (luceneIds == null) {
					// Without an id filter, the id is read from the stored _binary_id field,
					// loading the stored document for every posting. With a filter, documents not
					// in the map give null and are skipped.
					id = reader.document(tp.doc()).getFieldable("_binary_id").stringValue();
				} else {
					id = luceneIds.get(tp.doc());
				}
				if (id != null) {
					DmpDoc doc = docs.get (id);
					if (doc == null) {
						doc = new DmpDoc(id, tp.doc());
						docs.put(id, doc);
					}
					// Each of the freq occurrences yields one position, and nextPosition must be
					// called before that occurrence's payload is read.
					for (int i=0; i<tp.freq(); i++) {
						int position = tp.nextPosition();
						byte [] payload = null;
						// Payloads of _binary_key terms are never read, so those entries carry no
						// payload.
						if (tp.isPayloadAvailable() && ! t.field().equals("_binary_key")) {
							payload = new byte [tp.getPayloadLength()];
							tp.getPayload(payload, 0);
						}
						doc.addPosition(t.field(), t.text(), position, payload);
					}
				}
			}
		}
		// Documents print in id order. Each is followed by a blank line, because toString already
		// ends with a newline and println adds another.
		List<DmpDoc> docList = new ArrayList<DmpDoc>(docs.values());
		Collections.sort (docList, new DmpDocComparator());
		for (DmpDoc doc: docList) {
			doc.sort ();
		}
		for (DmpDoc doc: docList) {
			out.println (doc.toString(printSeed));
		}
	}
}
