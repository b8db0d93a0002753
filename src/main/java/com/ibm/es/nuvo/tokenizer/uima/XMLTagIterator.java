/*
 * Steps through XMLTagAnnotation feature structures in a CAS view, exposing the current one as an
 * XMLLowLevelCASSupport.Tag built from the address that the superclass next() leaves in address.
 * When no tag is current, the getters return Integer.MAX_VALUE, or null for the name. That holds
 * before the first next() or after iteration ends.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import org.apache.uima.cas.CAS;

class XMLTagIterator extends AbstractCASIterator implements CASIterator {

	XMLTagIterator(CAS tcas) {
		this(new XMLLowLevelCASSupport(tcas));
	}
	
	XMLTagIterator(XMLLowLevelCASSupport xll) {
		super(xll.getCurrentView(), "uima.tt.XMLTagAnnotation");

		this.xll = xll;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#getBegin()
	 */
	public int getBegin() {
		return tag == null ? Integer.MAX_VALUE : tag.getTagAttrBegin();
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#getEnd()
	 */
	public int getEnd() {
		return tag == null ? Integer.MAX_VALUE : tag.getTagAttrEnd();
	}

	public int getSerial() {
		return tag == null ? Integer.MAX_VALUE : tag.getTagAttrSerial();
	}

	public int getLastDescendant() {
		return  tag == null ? Integer.MAX_VALUE : tag.getTagAttrLastDescendant();
	}

	public int getDepth() {
		return tag == null ? Integer.MAX_VALUE : tag.getTagAttrDepth();
	}

	public String getName() {
		return tag == null ? null : tag.getTagAttrName();
	}
	
	public XMLLowLevelCASSupport.Tag getTag() {
		return tag;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#next()
	 */
	public boolean next() {
		boolean ret = super.next();
		
		if (ret) {
			// A fresh wrapper is made on each step, so its tokenZero is 0 whatever was set on an
			// earlier wrapper for the same address.
			tag =  xll.new Tag(address);
		} else {
			tag = null;
		}

		return ret;
	}

	private XMLLowLevelCASSupport.Tag tag;
	private XMLLowLevelCASSupport xll;
}
