package com.ibm.es.nuvo.tokenizer.uima;

import org.apache.uima.cas.CAS;

// start class XMLAttrIterator

/**
 * Implementation of an iterator over attributes.
 * @see XMLLowLevelCASSupport
 */
class XMLAttrIterator extends AbstractCASIterator implements CASIterator {

  private XMLLowLevelCASSupport xll;
  
  private XMLLowLevelCASSupport.Attr attr;

  /**
   * Creates an iterator over all attributes of a given CAS.
   * @param tcas CAS which contains the attributes.
   */
  XMLAttrIterator(CAS tcas) {
    this(new XMLLowLevelCASSupport(tcas));
  }

  /**
   * Creates an iterator over all Attributes available from the used XMLLowLevelCASSupport.
   * @param xll xmlLowLevelCAS whose current view contains the attributes.
   */
  XMLAttrIterator(XMLLowLevelCASSupport xll) {
    super(xll.getCurrentView(), "uima.tt.XMLAttrAnnotation");
    this.xll =  xll;
  }

  /**
   * Returns the Attribute of the current iterator.
   * @return The current Attribute.
   */
  public XMLLowLevelCASSupport.Attr getAttr() {
    return attr;
  }

  /**
   * Returns the Attribute of the current position as tag object.
   * @return The current Attribute.
   */
  public XMLLowLevelCASSupport.Tag getTag() {
    return attr;
  }

  /**
   * @return Returns the begin of the current Attr or Integer.MAX_VALUE if there is no current Annotation.
   */
  public int getBegin() {
    // Integer.MAX_VALUE with no current attribute lets an exhausted iterator sort after any real
    // position.
    return attr == null ? Integer.MAX_VALUE : attr.getTagAttrBegin();
  }

  /**
   * @return Returns the end of the current Attr or Integer.MAX_VALUE if there is no current Annotation.
   */
  public int getEnd() {
    return attr == null ? Integer.MAX_VALUE : attr.getTagAttrEnd();
  }

  /**
   * @return Returns serial of the current Attr or Integer.MAX_VALUE if there is no current Annotation.
   */
  public int getSerial() {
    return attr == null ? Integer.MAX_VALUE : attr.getTagAttrSerial();
  }

  /**
   * @return Returns lastDescendant of the current Attr or Integer.MAX_VALUE if there is no current Annotation.
   * @see #getSerial()
   */
  public int getLastDescendant() {
    return attr == null ? Integer.MAX_VALUE : attr.getTagAttrLastDescendant();
  } 
  
  /**
   * @return Returns depth of the current Attr or Integer.MAX_VALUE if there is no current Annotation.
   */
  public int getDepth() {
    return attr == null ? Integer.MAX_VALUE : attr.getTagAttrDepth();
  }

  /**
   * Returns the name of the current Attr.
   * @return The name or null if there is no current Annotation.
   */
  public String getName() {
    return attr == null ? null : attr.getTagAttrName();
  }

	/**
	 * Advances to the next attribute annotation and updates the current Attr.
	 */
	public boolean next() {
	  boolean ret = super.next();
	  if(ret){
	    // The attribute wrapper is rebuilt from the current address on each advance; at the end it
	    // is cleared so the getters report MAX_VALUE or null.
	    this.attr = xll.new Attr(address);
	  } else {
	    this.attr = null;
	  }
	  return ret;
	}
}
// end class XMLAttrIterator
