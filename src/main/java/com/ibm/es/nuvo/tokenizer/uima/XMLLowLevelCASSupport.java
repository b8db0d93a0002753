/*
 * Wraps a UIMA CAS in its low-level API so that XML tag and attribute annotations can be created,
 * indexed and read by integer address and feature code rather than through Java cover objects. The
 * constructor looks up two type codes and eight feature codes once, in the fixed order of names.
 * The inner Tag and Attr classes pick codes by that position. Attribute text is read from XML
 * buffer 1 by subtracting valueOffsetShift from the stored offsets, so setXMLTextBuffers must run
 * before attribute values are read. Numbers and dates set on attributes are cached by address
 * until the next setXMLTextBuffers call.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import com.ibm.es.nuvo.parser.XMLTextBuffers;
import com.ibm.es.nuvo.tokenizer.XMLToken;
import com.ibm.es.nuvo.util.datetime.IndexableDate;
import com.ibm.es.nuvo.util.datetime.XSParser;

import java.util.HashMap;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIndexRepository;
import org.apache.uima.cas.impl.LowLevelTypeSystem;

public class XMLLowLevelCASSupport {

	/**
	 * Inline tag and value annotation support
	 * 
	 * Direct low-level feature structure access
	 */

	// hash tables for indexing values by parsed address
	private HashMap<Integer, IndexableDate> termDateValues = new HashMap<Integer, IndexableDate>();
	private HashMap<Integer, Number> termNumericValues = new HashMap<Integer, Number>();

	public XMLLowLevelCASSupport(CAS tcas) {

		this.tcas = tcas;

		llc = this.tcas.getLowLevelCAS();
		llts = llc.ll_getTypeSystem();
		llir = llc.ll_getIndexRepository();

		// codes lines up with names by index: codes[0] and codes[1] are type codes and codes[2] to
		// codes[9] are feature codes. Every Tag accessor depends on this order.
		int[] tmpCodes = new int[names.length];
		int j; // loop index / temp

		// 0,1 are the type names, the others are feature names
		for (j = 0; j < 2; j++) {
			tmpCodes[j] = llts.ll_getCodeForTypeName(names[j]);
		}
		for (j = 2; j < tmpCodes.length; j++) {
			tmpCodes[j] = llts.ll_getCodeForFeatureName(names[j]);
		}
		codes =  tmpCodes;
	}

	CAS getCurrentView() {
		return tcas;
	}

	void setXMLTextBuffers(XMLTextBuffers xtb, boolean isNewDocument) {
		xmlTextBuffers = xtb;
		
		// The cached values are dropped on every call, even when isNewDocument is false.
		termDateValues = new HashMap<Integer, IndexableDate>();
		termNumericValues = new HashMap<Integer, Number>();
		
		// When isNewDocument is false, the shift from the previous call is kept, which is -1 if it
		// was never set.
		if (isNewDocument) {
			if (xmlTextBuffers == null) {
				valueOffsetShift = 0;
			} else {
				int len = xmlTextBuffers.getXmlTagValuesTextBufferSize();
				if (len < 0) {
					valueOffsetShift = 0;
				} else {
					// The shift is the tag-values buffer length plus the two characters of "\n\n".
					// For example, a length of 40 gives 42, so an attribute with begin 50 maps to
					// offset 8 in buffer 1.
					valueOffsetShift = len + "\n\n".length();				
				}
			}
		}
	}
	
	int getValueOffsetShift() {
		return valueOffsetShift;
	}
	
	/**
	 * This stays -1 until setXMLTextBuffers is called with isNewDocument true.
	 */
	private int valueOffsetShift = -1;

	private CAS tcas;
	private LowLevelCAS llc;
	private LowLevelIndexRepository llir;
	private LowLevelTypeSystem llts;
	
	private XMLTextBuffers xmlTextBuffers;

	public String toString() {
		StringBuffer sb = new StringBuffer("XLLCS[ ");

		sb.append(" tcas=" + tcas);
		sb.append(" llc=" + llc);
		sb.append(" llts=" + llts);
		sb.append(" llir=" + llir);
		for (int j = 0; j < codes.length; j++) {
			sb.append(" code=" + codes[j]);
		}

		sb.append(" ]");

		return sb.toString();
	}

	// Tag/Attr code 

 	// type and feature names
	private final static String names[] = {
		"uima.tt.XMLTagAnnotation",
		"uima.tt.XMLAttrAnnotation",
		"uima.tcas.Annotation:begin",
		"uima.tcas.Annotation:end",
		"uima.tt.XMLTagAnnotation:name",
		"uima.tt.XMLTagAnnotation:serial",
		"uima.tt.XMLTagAnnotation:lastDescendant",
		"uima.tt.XMLTagAnnotation:depth",
		"uima.tt.XMLTagAnnotation:tokenBegin",
		"uima.tt.XMLTagAnnotation:tokenEnd",
	};
	// values
	private int[] codes = null;

	// place-holder XLLCS Tag
	public class Tag extends XMLToken {

		/**
		 * This is the low-level CAS address of this feature structure, and every feature getter
		 * and setter goes through it.
		 */
		protected int addr;
		/**
		 * tokenZero is kept only in this Java object, not in the CAS, so a Tag rebuilt from an
		 * address starts with 0.
		 */
		protected int tokenZero;

		public Tag() {
			// Allocates a new XMLTagAnnotation FS in the view of the document text (an annotation
			// must refer to it). It is not indexed until addToIndex is called.
			addr = ((CASImpl) llc).ll_createFSAnnotCheck(codes[0]);
		}

		/**
		 * Wraps an existing feature structure without allocating a new one.
		 */
		protected Tag(int addr) {
			this.addr = addr;
		}

		// Attr superclass constructor
		protected Tag(boolean dummy) {
		}

		/**
		 * A newly created Tag is not visible to index iteration until this is called.
		 */
		public void addToIndex() {
			llir.ll_addFS(addr);
		}

		public int getTagAttrBegin() {
			return llc.ll_getIntValue(addr, codes[2]);
		}
		public void setTagAttrBegin(int b) {
			llc.ll_setIntValue(addr, codes[2], b);
		}

		public int getTagAttrEnd() {
			return llc.ll_getIntValue(addr, codes[3]);
		}
		public void setTagAttrEnd(int e) {
			llc.ll_setIntValue(addr, codes[3], e);
		}

		public String getTagAttrName() {
			return llc.ll_getStringValue(addr, codes[4]);
		}
		public void setTagAttrName(String newName) {
			llc.ll_setStringValue(addr, codes[4], newName);
		}

		public int getTagAttrSerial() {
			return llc.ll_getIntValue(addr, codes[5]);
		}
		public void setTagAttrSerial(int s) {
			llc.ll_setIntValue(addr, codes[5], s);
		}

		public int getTagAttrLastDescendant() {
			return llc.ll_getIntValue(addr, codes[6]);
		}
		public void setTagAttrLastDescendant(int ld) {
			llc.ll_setIntValue(addr, codes[6], ld);
		}

		public int getTagAttrDepth() {
			return llc.ll_getIntValue(addr, codes[7]);
		}
		public void setTagAttrDepth(int d) {
			llc.ll_setIntValue(addr, codes[7], d);
		}

		public int getTagAttrTokenBegin() {
			return llc.ll_getIntValue(addr, codes[8]);
		}
		public void setTagAttrTokenBegin(int tb) {
			llc.ll_setIntValue(addr, codes[8], tb);
		}

		public int getTagAttrTokenEnd() {
			return llc.ll_getIntValue(addr, codes[9]);
		}
		public void setTagAttrTokenEnd(int te) {
			llc.ll_setIntValue(addr, codes[9], te);
		}

		public int getTagAttrTokenZero() {
			return tokenZero;
		}
		public void setTagAttrTokenZero(int tz) {
			tokenZero = tz;
		}

		public boolean isAttr() {
			// overridden by attribute
			return false;
		}

		public Object getNumericValue() {
			return null; // regular tag
		}

		public IndexableDate getDateValue() {
			return null;
		}

		public int getAddress() {
			return addr;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("XLLCS.Tag[");

			sb.append(" nam=" + getTagAttrName());
			sb.append(" cb=" + getTagAttrBegin());
			sb.append(" ce=" + getTagAttrEnd());
			sb.append(" tb=" + getTagAttrTokenBegin());
			sb.append(" te=" + getTagAttrTokenEnd());
			sb.append(" tz=" + tokenZero);
			sb.append(" dep=" + getTagAttrDepth());

			sb.append(" ]");

			return sb.toString();
		}
	}

	// place-holder XLLCS Attr
	public class Attr extends Tag {

		public Attr() {
			// skip the tag feature structure allocation of the default constructor
			super(false);
			// codes[1] is the XMLAttrAnnotation type, so the new structure carries the attribute
			// type while sharing the tag features.
			addr = ((CASImpl) llc).ll_createFSAnnotCheck(codes[1]);
		}

		public Attr(int addr) {
			super(addr);
		}

		/**
		 * Maps the annotation's begin and end back into buffer 1 by subtracting the shift. It
		 * returns null if either offset falls before the buffer start, the span is empty, no
		 * buffers are set, or buffer 1 is empty. With shift 42, begin 50 and end 55 give
		 * characters 8 to 13.
		 */
		public CharSequence getAttributeValue() {
			int vos = getValueOffsetShift();
			int begin = getTagAttrBegin() - vos;
			int end = getTagAttrEnd() - vos;
			if (begin >= 0 && end >= 0 && end > begin && xmlTextBuffers != null) {
				CharSequence cs = xmlTextBuffers.getXMLBuffer(1);
				if (cs != null && cs.length() > 0) {
					return cs.subSequence(begin, end);
				}
			}
			
			return null;
		}
		
		/**
		 * A value stored by setNumericValue wins. Otherwise the trimmed attribute text is parsed
		 * as a Long first, so "42" gives a Long, while "4.2" or "1e3" fall through to Double. Text
		 * that parses as neither gives null. Parsed results are not cached.
		 */
		public Object getNumericValue() {
			Number num = termNumericValues.get(addr);
			
			if (num != null) {
				return num;
			}
			
			CharSequence cs = getAttributeValue();
			if (cs != null) {
				String v = cs.toString();
				
				if (v != null) {
					v = v.trim();
					if (v != null && v.length() > 0) {	
						try {
							return Long.parseLong(v);
						} catch (Exception e1) {
							// fall thru
						}
						// else not an integer or is so big it's a floating point number
						try {
							return Double.parseDouble(v);
						} catch (Exception e) {
							// fall thru
						}
					}
				}
			}
			
			return null;
		}
		
		/**
		 * Null is ignored, so a stored date can only be cleared when setXMLTextBuffers replaces
		 * the maps.
		 */
		public void setDateValue(IndexableDate date) {
			if (date != null) {
				termDateValues.put(addr, date);
			}
		}
		
		public void setNumericValue(Number value) {
			if (value != null) {
				termNumericValues.put(addr, value);
			}
		}

		/**
		 * Follows the same order as getNumericValue: a stored date first, then XSParser on the
		 * trimmed text. Any parse exception yields null.
		 */
		public IndexableDate getDateValue() {
			IndexableDate date = termDateValues.get(addr);
			if (date != null) {
				return date;
			}
			
			CharSequence cs = getAttributeValue();
			if (cs != null) {
				String v = cs.toString();
				if (v != null) {
					v = v.trim();
					if (v != null && v.length() > 0) {
						IndexableDate aDate;
						try {
							aDate = XSParser.xsParse(v);
						} catch (Exception e) {
							return null;
						}
						return aDate;
					}
				}
			}
			
			return null;
		}

		public boolean isAttr() {
			// overrides superclass version to always return true
			return true;
		}

		/**
		 * Appends the attribute text after the tag fields. This reads buffer 1, so it shows null
		 * before the buffers are set.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer("XLLCS.Att[");

			sb.append(super.toString());
			sb.append(" vs=" + getAttributeValue());

			sb.append(" ]");

			return sb.toString();
		}
	}
}
