/*
 * Wraps a Lucene Document together with the per-field TokenVectors held by TokenizedDocument and
 * turns them into Lucene fields. addPreTokenizedFields adds one field for each non-empty vector,
 * using the vector itself as the token stream. It applies the plain-text boost to _plain, and for
 * other fields omits norms when the vector's header flags ask for it. With highlighting on, it
 * also adds a stored name_highlighting field whose text comes from the FieldAggregator and whose
 * tokens are the vector truncated to that text. size sums the vector lengths for getSize.
 */
package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.preparation.ConcatenatedDocumentMapEntry;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public final class IndexableDocument extends TokenizedDocument implements java.io.Serializable {
    
	private static final long serialVersionUID = 3019277392898249378L;

    private static final String copyright = "Example Vendor Confidential OCO Source Materials " +
    "\u00A9 Copyright Example Vendor 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
    "by GSA ADP Schedule Contract with Example Vendor.";
	
    private static Boolean EXCLUDE_FIELDS = null;
    
    private int size;
    
    private IndexableDocument(Document doc) {
        super(doc);
    }
    

    IndexableDocument(
        Document doc,
        Map<String, TokenVector> fieldMap, // see TokenizedDocument
        int linkCount)
    {
        super(doc, fieldMap);
    }
	

	//Looks for all fields and creates a TokenStream.
    public void addPreTokenizedFields(float plainTextBoost, boolean highlightingSupported, 
            int numOfCharactersForHighlighting, FieldAggregator fa, TokenizableDocument tokenizableDocument, String uri)
    {
	    // size is reset here, so a repeated call counts only that call's vectors.
	    size = 0;
        for(Map.Entry<String, TokenVector> entry : getFieldMap().entrySet()) {
            String fieldName = entry.getKey();
			TokenVector tokens = entry.getValue();

			if (tokens != null && !tokens.isEmpty()) {
				String fieldNameToUse = fieldName;

				tokens.setReadMode(1);
				tokens.begin();
				TokenStream tokenStream = null;
				
				tokenStream = tokens;
				size += ((TokenVector)tokenStream).getLength();
				Field f = new Field(fieldNameToUse, tokenStream);

				if (fieldName.equals("_plain")) {
					f.setBoost(plainTextBoost);
				} else {
					TokenVector.Header header = tokens.getHeader();
					int flags = (header != null) ? header.getFlags() : 0;

					// Bit 1 of the header flags selects omitted norms, and a missing header counts
					// as no flags set.
					if ((flags & 1) != 0) {
						// Kludge: If omitted norms, set omit norms
						f.setOmitNorms(true);
					}
				}
				doc.add(f);
				if (highlightingSupported) {
					// offset is where fieldText starts within the aggregator's document text; it
					// is later passed with the text length to getTruncatedTokenVector.
					int offset = 0;
					ConcatenatedDocumentMapEntry concatenatedDocumentMapEntry = tokenizableDocument.getConcatenatedDocumentMapEntry(uri,
					    fieldNameToUse);
					CharSequence fieldTextCharSequence;
					// When this URI and field have a concatenated-document map entry, the text is
					// the slice from start to end of the whole document text, and offset becomes
					// start.
					if (concatenatedDocumentMapEntry != null) {
						//we should use offsets instead of fields
						fieldTextCharSequence = fa.getDocumentText();
						// now take the substring denoted by the starting position to the ending position.
						fieldTextCharSequence = fieldTextCharSequence.subSequence(concatenatedDocumentMapEntry.getStartPosition(),
						    concatenatedDocumentMapEntry.getEndPosition());
						offset = concatenatedDocumentMapEntry.getStartPosition();
					} else { //get the field using the field name. If field name is _plain, takes the document text.
						if (fieldNameToUse.equals("_plain")) {
							fieldTextCharSequence = fa.getDocumentText();
						} else {
							fieldTextCharSequence = new StringBuffer();
							offset = getFieldTextAndOffset(fieldNameToUse, (StringBuffer) fieldTextCharSequence, fa);
						}
					}
					// A value of -1 means no limit. For example, a limit of 100 on 250 characters
					// keeps characters 0 to 99 and leaves offset unchanged.
					if (numOfCharactersForHighlighting != -1
					    && numOfCharactersForHighlighting < fieldTextCharSequence.length()) {
						fieldTextCharSequence = fieldTextCharSequence.subSequence(0, numOfCharactersForHighlighting);
					}

					//remove empty lines from beginning and end.
					int first = 0;
					// Trims leading and trailing newlines. For "\n\nab\n", first is 2 and last is
					// 3, so the text becomes "ab" and offset grows by 2. Text made only of
					// newlines fails the check below, since first > last + 1, and is kept whole.
					while (first < fieldTextCharSequence.length() && fieldTextCharSequence.charAt(first) == '\n') {
						first++;
					}
					int last = fieldTextCharSequence.length() - 1;
					while (last >= 0 && fieldTextCharSequence.charAt(last) == '\n') {
						last--;
					}

					if (first >= 0 && first <= last + 1 && last + 1 <= fieldTextCharSequence.length()) {
						fieldTextCharSequence = fieldTextCharSequence.subSequence(first, last + 1);
						offset += first;
					}

					//as a char sequence to a string.
					String fieldText = fieldTextCharSequence.toString();

					// The token vector is cut to the stored text's length from offset, so the
					// highlighting tokens cover only the text kept above.
					TokenStream truncatedTokenStream = tokens.getTruncatedTokenVector(fieldText.length(), offset);
					Field highlightingField = new Field(fieldNameToUse + "_highlighting", fieldText,
					    Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS);
					highlightingField.setTokenStream(truncatedTokenStream);
					doc.add(highlightingField);
				}
			}
        }
    }

	/**
	 * This method finds the text and offset of a field name, represented by a
	 * segment in the field aggregator. The text is appended to sb.
	 */
	private int getFieldTextAndOffset(String fieldName, StringBuffer sb, FieldAggregator fa) {

		// The first segment whose name matches wins. With no match, sb stays empty and 0 is
		// returned, so the highlighting field gets empty text.
		List<Segment> tokenizedFields = fa.getTokenizedFields();
		for (int i = 0; i < tokenizedFields.size(); i++) {
			Segment fieldSeg = tokenizedFields.get(i);
			if (fieldName.equals(fieldSeg.getName())) {
				fieldSeg.appendTo(sb);
				
				return fieldSeg.offset(); //return offset
			}
			
		}

		return 0;
	}
	
	public int getSize() {
		return size;
	}
}
