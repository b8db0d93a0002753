/*
 * Finds Lucene documents whose _binary_id term is shared with another document and writes every
 * indexed term of each one, with position and payload, so their contents can be compared. A first
 * pass over stored documents collects the duplicated document numbers. A second pass walks the
 * whole term dictionary with TermPositions, building one DupDmpDoc per matching document, one
 * DupDmpField per field and one DupDmpTermPosition per occurrence. Documents are then sorted by
 * id, fields by name and occurrences by position, then written to ps while progress messages go to
 * out.
 */
package com.ibm.es.nuvo.dumpindex;

import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;

/**
 *  This program will find duplicate _binary_id values in the index and output
 *  all terms for the documents with those fields.  The object is to find out 
 *  whether they are actually duplicates or whether the id value is the same, but 
 *  is actually different content.  The output goes to a file.
 *
 */
public class DumpIndexDuplicatesToFile {
		
	/**
	 * Renders bytes as a signed decimal list, e.g. {1, -2} gives "[1,-2]"; a null or empty payload
	 * gives "", so an occurrence prints as just term@position.
	 */
	static String payloadToString(byte[] payload) {
		if(payload == null || payload.length== 0) {
			return "";
		}
		StringBuffer str = new StringBuffer();
		str.append("[");
		for (int j = 0; j < payload.length; j++){
			str.append(payload[j]);
			if (j<payload.length-1) {
				str.append(",");
			}
		}
		str.append("]");
		return str.toString();		
	}
	
	class DupDmpTermPosition {
		public String term;
		public int position;
		public byte[] payload;
		
		public DupDmpTermPosition(String term, int position, byte[] payload) {
			this.term = term;
			this.position = position;
			this.payload = payload;
		}
		
		@Override
		public String toString() {
			return term + "@" + position + payloadToString(payload);
		}
		
	}	
	
	class DupDmpTermPositionComparator implements Comparator<DupDmpTermPosition> {
	    @Override
	    public int compare(DupDmpTermPosition object1, DupDmpTermPosition object2) {
	       // Orders by position, then by first payload byte when both have a payload, then by term
	       // text, e.g. at position 4, payloads [2] and [5] give -3, so the first sorts first.
	       int positionDiff = object1.position - object2.position;
	       if (positionDiff != 0) {
	    	   return positionDiff;
	       } else if (object1.payload!=null && object1.payload.length>0 && object2.payload!=null && object2.payload.length>0) {
	    	   int payloadDiff = object1.payload[0] - object2.payload[0];
	    	   if (payloadDiff != 0) {
	    		   return payloadDiff;	    		   
	    	   } else {
	    		   return object1.term.compareTo(object2.term);
	    	   }
	       } else {
	    	   return object1.term.compareTo(object2.term);
	       }
	    }
	        
	}

	class DupDmpField {
		public String name;
		public List<DupDmpTermPosition> terms;
		
		public DupDmpField(String name) {
			this.name = name;
			this.terms = new ArrayList<DupDmpTermPosition>();
		}
		
		public void addPosition(String term, int position, byte[] payload) {
			terms.add(new DupDmpTermPosition(term, position, payload));
		}
		
		public void sortTerms() {
			Collections.sort(terms, new DupDmpTermPositionComparator());
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(name + ": ");
			boolean first = true;
			for(DupDmpTermPosition term: terms) {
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
		
	class DupDmpFieldComparator implements Comparator<DupDmpField> {
	    @Override
	    public int compare(DupDmpField object1, DupDmpField object2) {
	    	return object1.name.compareTo(object2.name);	    	
	    }
}
	
	class DupDmpDoc {
		public String id;
		int luceneId;
		public List<DupDmpField> fields;

		public DupDmpDoc(int luceneId, String id){
			this.luceneId = luceneId;
			this.id = id;
			fields = new ArrayList<DupDmpField>();
		}
		
		/**
		 * Linear lookup that creates the field on first use, so each name appears once, in
		 * insertion order until sort.
		 */
		private DupDmpField getField(String fieldName) {
			for (DupDmpField field: fields) {
				if (field.name.equals(fieldName)) {
					return field;
				}
			}
			DupDmpField field = new DupDmpField(fieldName);
			fields.add(field);
			return field;
		}
		
		public void addPosition(String fieldName, String term, int position, byte[] payload) {
			getField(fieldName).addPosition(term, position, payload);
		}
				
		public void sort() {
			Collections.sort(fields, new DupDmpFieldComparator());
			for (DupDmpField field: fields) {
				field.sortTerms();
			}
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			// The stored id is decoded from base64 as UTF-8 for display, next to the Lucene
			// document number.
			buf.append("docId: " + luceneId + "  " + InyoUtil.base64ToString(id, "UTF-8") + "\n");
			for (DupDmpField field: fields) {
				buf.append(field.toString());
				buf.append("\n");
			}
			return buf.toString();
		}
		
		public int getLuceneId() {
			return luceneId;
		}
	}

	class DupDmpDocComparator implements Comparator<DupDmpDoc> {
	    @Override
	    public int compare(DupDmpDoc object1, DupDmpDoc object2) {
	    	// Compares the raw id strings, so documents that share an id end up next to each other
	    	// in the output.
	    	return object1.id.compareTo(object2.id);
	   }
	}

	public void run(IndexReader reader, PrintStream ps, PrintStream out) throws IOException {
		
		Map<Integer, String> luceneIds = new HashMap<Integer, String>();
		int numDocs = reader.maxDoc();		
		//Find all binary IDs that occur in more than one document
		out.println("Searching for duplicate documents in the index");
		for (int i = 0; i < numDocs; i++) {		
			Document doc = reader.document(i);
			Fieldable docIdFld = doc.getFieldable("_binary_id");
			if(docIdFld!=null) {
				String docId = docIdFld.stringValue(); 
				if(!docIdFld.stringValue().isEmpty()){
					// The first next() consumes one posting, so the second returns true only if
					// another document also holds this id. Every document in a duplicate group is
					// recorded, so a pair yields two entries.
					TermDocs td = reader.termDocs(new Term("_binary_id", docId));
					td.next();
					if(td.next()) {
						luceneIds.put(i, doc.get("_binary_id"));		
					}
				} 
			}
		}
		
		if (luceneIds.size()==0) {
			out.println("No duplicate documents found, exiting");
			return;
		}
			
		//For each binary ID, get all fields and terms 
		out.println("Extracting terms for duplicate documents");
		Map<Integer,DupDmpDoc> docs = new HashMap<Integer, DupDmpDoc>();
		// Scans every term of every field in the index, keeping only postings for recorded
		// document numbers.
		TermEnum te = reader.terms();
		while(te.next()) {
			Term t = te.term();
	    	TermPositions tp = reader.termPositions(t);
	    	while(tp.next()) {
	    		int docNbr = tp.doc();
	    		String id = luceneIds.get(docNbr);
	    		if (id !=null) {	    			
	    			//Get document object
		    		DupDmpDoc doc = docs.get(docNbr);
		    		if (doc == null) {doc = new DupDmpDoc(docNbr,id); docs.put(docNbr, doc);}
		    		// nextPosition is called exactly freq() times, in order, as TermPositions
		    		// requires.
		    		for (int i = 0; i < tp.freq(); i++) {
		    			final int position = tp.nextPosition();	
		    			byte[] payload = null;
		    			// Payloads are copied only when present, and never for the _binary_key
		    			// field, whose occurrences keep null.
		    			if (tp.isPayloadAvailable() && !t.field().equals("_binary_key")) {
		    			  payload = new byte[tp.getPayloadLength()];
		    			  tp.getPayload(payload,0);
		    			}
		    			doc.addPosition(t.field(), t.text(), position, payload);
		    		}
	    		}
	    	}	    		    	
		}
		
		//Sort fields and positions
		List<DupDmpDoc> docList = new ArrayList<DupDmpDoc>(docs.values());
		
		out.println("Sorting terms for duplicate documents");
		// Sorting by id first, then within each document, makes the output order independent of
		// term-dictionary and hash-map order.
		Collections.sort(docList, new DupDmpDocComparator());
		
		for (DupDmpDoc doc: docList) {
			doc.sort();
		}
		
		//Print document details sorted in a list by binary ID
		out.println("Writing duplicate document details to a file");
		for (DupDmpDoc doc: docList) {
			// Document details go to ps, while the progress lines above go to out.
			ps.println(doc.toString());
		}
	}
}
