package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.util.XMLTagger;

import java.io.Serializable;

/**
 * Search engine field definition class. 
 */
public class FieldDefinition implements Cloneable, Serializable {
    private static final long serialVersionUID = 6157295870519002175L;

	private static final String copyright =
  		"IBM Confidential " + //$NON-NLS-1$
   		"OCO Source Materials " + //$NON-NLS-1$
   		"\u00A9 Copyright IBM Corp. 2006, 2012. " + //$NON-NLS-1$
   		"  US Government Users Restricted Rights - " + //$NON-NLS-1$
   		"Use, duplication or disclosure restricted by GSA " + //$NON-NLS-1$
   		"ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Field search attributes member class.
	 */
  public static class FieldSearchAttributes implements Cloneable, Serializable 
  {
    private static final long serialVersionUID = 2115138306847340686L;

    /**
     * Clones a <code>FieldSearchAttribute</code> object. 
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
      // Copies field by field; the Boolean values are immutable, so sharing them keeps the clone
      // independent and preserves the unset state.
      FieldSearchAttributes ret = new FieldSearchAttributes();
      ret.isTokenized = this.isTokenized;
      ret.isCaseSensitive = this.isCaseSensitive;
      ret.isSortable= this.isSortable;
      ret.isLemmatized = this.isLemmatized;
      return ret;
    }
    /**
     * A null flag means "not set": getters fall back to a default and writeTo omits the attribute,
     * so the tri-state Boolean keeps unset apart from an explicit false in the written XML.
     */
    private Boolean isTokenized;
    private Boolean isCaseSensitive;
    private Boolean isSortable;
    private Boolean isLemmatized;

    public FieldSearchAttributes() {}
    /**
     * Only the tokenized flag is set here; the other three stay unset and use their getter
     * defaults.
     */
    public FieldSearchAttributes(boolean isTokenized){
      this();
      this.isTokenized = isTokenized;
    }
    public boolean isCaseSensitive() {
      return isCaseSensitive != null ? isCaseSensitive.booleanValue() : false;
    }
    public boolean isSortable() {
      return isSortable != null ? isSortable.booleanValue() : false;
    }
    /**
     * Unlike case sensitivity and sortability, an unset tokenized flag reads as true, so a field
     * is tokenized unless explicitly turned off.
     */
    public boolean isTokenized() {
      return isTokenized != null ? isTokenized.booleanValue() : true;
    }
    /**
     * An unset lemmatized flag also reads as true.
     */
    public boolean isLemmatized() {
      return isLemmatized!= null ? isLemmatized.booleanValue() : true;
    }
    
    /**
     * Sets the case sensitiveness of the field.
     */
    public void setCaseSensitive(boolean isCaseSensitive) {
      this.isCaseSensitive = isCaseSensitive;
    }
    public void setSortable(boolean isSortable) {
      this.isSortable = isSortable;
    }
    public void setTokenized(boolean isTokenized) {
      this.isTokenized = isTokenized;
    }
    public void setLemmatized(boolean isLemmatized) {
      this.isLemmatized = isLemmatized;
    }
    /**
     * Writes only the attributes that were explicitly set, so a reread definition keeps its unset
     * flags unset and still gets the getter defaults.
     */
    void writeTo(XMLTagger tagger)
    {
      if (this.isTokenized!=null)
        tagger.writeAttr(FieldDefinitions.ATTR_TOKENIZED, isTokenized.toString());
      if (this.isCaseSensitive != null)
        tagger.writeAttr(FieldDefinitions.ATTR_CASE_SENSITIVE, isCaseSensitive.toString());
      if (this.isSortable != null)
        tagger.writeAttr(FieldDefinitions.ATTR_SORTABLE, isSortable.toString());
      if (this.isLemmatized != null)
        tagger.writeAttr(FieldDefinitions.ATTR_LEMMATIZED, isLemmatized.toString());
    }
    /**
     * Four-character flag summary in the order tokenized, case-sensitive, sortable, lemmatized,
     * using effective values; a new default instance prints "t--l".
     */
    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder(16);
      sb.append(isTokenized() ? "t" : "-").append(isCaseSensitive() ? "c" : "-"). //$NON-NLS-1$ //$NON-NLS-2$
         append(isSortable() ? "s" : "-"). //$NON-NLS-1$ //$NON-NLS-2$
         append(isLemmatized() ? "l" : "-"); //$NON-NLS-1$ //$NON-NLS-2$
      return sb.toString();
    }
  }

  /**
   * Parametric search type types.
   */
  public enum ParametricType {
      /**
       * Decimal (number) parametric search. 
       */
      Decimal,
      /**
       * Date parametric search.
       */
      Date
  }

  /**
   * Parametric search attributes member class.
   */
  public static class ParametricSearchAttributes implements Cloneable, Serializable {
      private static final long serialVersionUID = 947317493190250975L;
      
	  /**
	   * Clones a <code>ParametricSearchAttributes</code> object.
	   * Throws a <code>CloneNotSupportedException</code> when the class cannot be 
	   * cloned. Clonation is supported by our class so this method does not
	   * throw any exception. 
	   * 
	   * @see java.lang.Object#clone()
	   */
      @Override
  	  protected Object clone() throws CloneNotSupportedException {
  		ParametricSearchAttributes ret = new ParametricSearchAttributes();
  		ret.type = this.type;
  		ret.precision = this.precision;
  		return ret;
  	  }
      /**
       * Null type or precision means unset; getters then return Decimal and 15, and writeTo leaves
       * the attribute out.
       */
      private ParametricType type;
      private Integer precision;
      private static final ParametricType defaultType = ParametricType.Decimal;
      private static final int defaultPrecision = 15;
      
      public ParametricSearchAttributes() {}
      
      /**
       * Constructor.
       */
      public ParametricSearchAttributes(ParametricType type) {
  		this();
  		this.type = type;
  	  }
      
      /**
       * Returns the parametric type.
       */
  	  public ParametricType getType() {
  		  // A null type, whether never set or passed to setType, reads as Decimal.
  		  return type != null ? type : defaultType;
  	  }
  	  
  	  /**
  	   * Sets the parametric type.
  	   */
      public void setType(ParametricType type) {
  		this.type =  type;
  	  }
      
      /**
       * Returns the precision that should be used for decimal fields.
       */
      public int getPrecision() {
  	    // An unset precision reads as 15.
  	    return precision != null ? precision.intValue() : defaultPrecision;
  	  }
      
      /**
       * Sets the precision that should be used for decimal fields.
       */
      public void setPrecision(int precision) {
  	    this.precision = precision;
      }
      
      /**
       * Writes the object in XML format.
       */      
      void writeTo(XMLTagger tagger)
      {
        // The type is written in lower case, so Date is written as "date".
        if (type!=null)
          tagger.writeAttr(FieldDefinitions.ATTR_TYPE, type.toString().toLowerCase());
        if (precision != null)
          tagger.writeAttr(FieldDefinitions.ATTR_PRECISION, precision.toString());
      }
      
      /**
       * Returns a string representation of the object.
       */
      @Override
    public String toString() 
      {
          // Type shows the effective value, while Precision shows the raw field, so an unset
          // precision prints as "null" and not 15.
          return "Type="+getType().toString()+", Precision="+precision; //$NON-NLS-1$
      }
  }
  /**
   * Clones the object. If any member is non-immutable, clone its deep copy. 
   * Throws <code>CloneNotSupportedException</code> when the clonation failed. 
   * This class succeeds clonation.
   * 
   * @see java.lang.Object#clone()
   */
  @Override
protected Object clone() throws CloneNotSupportedException {
    // Passing the already lower-cased name through the constructor keeps it unchanged.
    FieldDefinition ret = new FieldDefinition(name);
    ret.isCategory = this.isCategory;
    ret.isFullTextSearchable = this.isFullTextSearchable;
    ret.isParametricSearchable = this.isParametricSearchable;
    ret.isFieldSearchable = this.isFieldSearchable;
    ret.isReturnable = this.isReturnable;
    // Both attribute objects are cloned, not shared, so changing the copy's attributes leaves this
    // instance untouched.
    if(this.fieldSearchAttr != null)
	    ret.fieldSearchAttr = (FieldSearchAttributes) this.fieldSearchAttr.clone();
    if (this.parametricSearchAttr != null)
	    ret.parametricSearchAttr = (ParametricSearchAttributes) this.parametricSearchAttr.clone();
    ret.defaultValue = this.defaultValue;
    return ret;
  }
  private String name;
  private Boolean isCategory;
  private Boolean isFullTextSearchable;
  private Boolean isParametricSearchable;
  private Boolean isFieldSearchable;
  private Boolean isReturnable;
  /**
   * Both attribute objects start as fresh defaults, so writeTo emits their explicitly set
   * attributes only.
   */
  private FieldSearchAttributes fieldSearchAttr = new FieldSearchAttributes();
  private ParametricSearchAttributes parametricSearchAttr = new ParametricSearchAttributes();
  private String defaultValue;

  /**
   * Constructor.
   * 
   * @param name The field name associated with the field definition object.
   */
  public FieldDefinition(String name) 
  {
    // Names are stored in lower case, so "Title" and "title" give the same name. A null name stays
    // null and toString prints it as "null".
    if (name!=null)
      this.name = name.toLowerCase();
  }
  
  /**
   * Returns the field name associated with the field definition object.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Returns <code>true</code> if the field is a category field. 
   */
  public boolean isCategory() {
    return isCategory != null ? isCategory.booleanValue() : false;
  }
  
  /**
   * Returns <code>true</code> if the field is field-searchable.
   */
  public boolean isFieldSearchable() {
    return isFieldSearchable != null ? isFieldSearchable.booleanValue() : false;
  }

  /**
   * Returns <code>true</code> if the field is full-text searchable.
   */
  public boolean isFullTextSearchable() {
    return isFullTextSearchable != null ? isFullTextSearchable.booleanValue() : false;
  }
  
  /**
   * Returns <code>true</code> if the field is parametric searchable.
   */
  public boolean isParametricSearchable() {
    return isParametricSearchable != null ? isParametricSearchable.booleanValue() : false;
  }

  /**
   * Returns the field-search attributes for the field.
   */
  public FieldSearchAttributes getFieldSearchAttr() 
  {
    // When the attribute object is null, a new default instance is returned on each call, and
    // changes to it are not kept.
    return fieldSearchAttr != null ? fieldSearchAttr : new FieldSearchAttributes();
  }
  
  /**
   * Returns the parametric search attributes for the field.
   */
  public ParametricSearchAttributes getParametricSearchAttr() 
  {
    return parametricSearchAttr != null ? parametricSearchAttr : new ParametricSearchAttributes();
  }
  
  /**
   * Returns <code>true</code> if the field is returnable.
   */
  public boolean isReturnable() {
    return isReturnable != null ? isReturnable.booleanValue() : false;
  }
  
  /**
   * Returns the default value that is associated with the field. 
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Specifies whether the field is a category.
   *  
   * @param isCategory If <code>true</code>, the field is a category field.  
   */
  public void setCategory(boolean isCategory) {
    this.isCategory = isCategory;
  }
  
  /**
   * Specifies whether the field is field-searchable.
   *   
   * @param isFieldSearchable If <code>true</code>, the field is field-searchable.
   */
  public void setFieldSearchable(boolean isFieldSearchable) {
    this.isFieldSearchable = isFieldSearchable;
  }
  
  /**
   * Specifies whether the field is full-text searchable.
   * 
   * @param isFullTextSearchable If <code>true</code>, the field is full-text
   * searchable. 
   */
  public void setFullTextSearchable(boolean isFullTextSearchable) {
    this.isFullTextSearchable = isFullTextSearchable;
  }
  
  /**
   * Specifies whether the field is parametric searchable. 
   * 
   * @param isParametricSearchable If <code>true</code>, the field is parametric
   * searchable.
   */
  public void setParametricSearchable(boolean isParametricSearchable) {
    this.isParametricSearchable = isParametricSearchable;
  }
  
  /**
   * Sets the field search attributes of the field.
   * 
   * @param fieldSearchAttr The field search attributes.
   */
  public void setFieldSearchAttr(FieldSearchAttributes fieldSearchAttr) 
  {
    // The argument is cloned, so the caller can go on changing its own object without affecting
    // this definition. A null argument throws NullPointerException.
    try {
		this.fieldSearchAttr = (FieldSearchAttributes) fieldSearchAttr.clone();
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace();
	} 
  }
 
  /**
   * Sets the parametric search attributes of the field
   * 
   * @param parametricSearchAttr The parametric search attributes.  
   */
  public void setParametricSearchAttr(ParametricSearchAttributes parametricSearchAttr) 
  {
      // The argument is cloned in the same way; a null argument throws NullPointerException.
      try {
    	  this.parametricSearchAttr = (ParametricSearchAttributes) parametricSearchAttr.clone();
	  } catch (CloneNotSupportedException e) {
	   e.printStackTrace();
	  } 
  }
  
  /**
   * Sets the returnability of the field
   * 
   * @param isReturnable If <code>true</code>, the field is returnable.
   */
  public void setReturnable(boolean isReturnable) {
    this.isReturnable = isReturnable;
  }
  
  /**
   * Sets the default value that is associated with the field. 
   */
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * For the Default type the element is named after ELEM_DEFAULT_VALUE and has no name attribute;
   * every other type writes a field element with the name. The start and end tags must use the
   * same element name.
   */
  void writeTo(XMLTagger tagger, FieldDefinitions.FieldType type) 
  {
    if (FieldDefinitions.FieldType.Default.equals(type))
      tagger.openStartElement(FieldDefinitions.ELEM_DEFAULT_VALUE);
    else {
      tagger.openStartElement(FieldDefinitions.ELEM_FIELD);
      tagger.writeAttr(FieldDefinitions.ATTR_NAME, name);
    }
    if (this.isCategory!=null)
      tagger.writeAttr(FieldDefinitions.ATTR_CATEGORY, isCategory.toString());
    // Only Predefined fields carry the type attribute; User, BuiltIn and Hidden fields are written
    // the same way apart from the name.
    if (FieldDefinitions.FieldType.Predefined.equals(type))
      tagger.writeAttr(FieldDefinitions.ATTR_TYPE, FieldDefinitions.TYPE_PREDEFINED);
    // Closes the start tag before the child elements. Each searchable or returnable child is
    // written only when its flag was explicitly set.
    tagger.closeTag();
    if (this.isFullTextSearchable!=null)
    {
      tagger.openStartElement(FieldDefinitions.ELEM_FULL_TEXT_SEARCHABLE);
      tagger.writeAttr(FieldDefinitions.ATTR_ENABLED, isFullTextSearchable.toString());
      tagger.closeEndElementTag();
    }
    if (this.isFieldSearchable!=null)
    {
      tagger.openStartElement(FieldDefinitions.ELEM_FIELD_SEARCHABLE);
      tagger.writeAttr(FieldDefinitions.ATTR_ENABLED, isFieldSearchable.toString());
      // Field-search attributes go on the fieldsearchable element, so they are written only when
      // isFieldSearchable is set.
      if (this.fieldSearchAttr!=null)
        fieldSearchAttr.writeTo(tagger);
      tagger.closeEndElementTag();
    }
    if (this.isParametricSearchable!=null)
    {
      tagger.openStartElement(FieldDefinitions.ELEM_PARAMETRIC_SEARCHABLE);
      tagger.writeAttr(FieldDefinitions.ATTR_ENABLED, isParametricSearchable.toString());
      if (this.parametricSearchAttr!=null)
        parametricSearchAttr.writeTo(tagger);
      tagger.closeEndElementTag();
    }
    if (this.isReturnable!=null)
    {
      tagger.openStartElement(FieldDefinitions.ELEM_RETURNABLE);
      tagger.writeAttr(FieldDefinitions.ATTR_ENABLED, isReturnable.toString());
      tagger.closeEndElementTag();
    }
    // With the Default type this nests a default element inside the outer default element.
    if (this.defaultValue!=null)
    {
      tagger.startElement(FieldDefinitions.ELEM_DEFAULT_VALUE);
      tagger.writeText(defaultValue);
      tagger.endElement(FieldDefinitions.ELEM_DEFAULT_VALUE);
    }
    if (FieldDefinitions.FieldType.Default.equals(type))
      tagger.endElement(FieldDefinitions.ELEM_DEFAULT_VALUE);
    else
      tagger.endElement(FieldDefinitions.ELEM_FIELD);
  }
  
  /**
   * Returns a string representation of the field definition. 
   * */
  @Override
  public String toString() 
  {
    final StringBuilder sb = new StringBuilder(128);
    sb.append(name).append(" <"); //$NON-NLS-1$
    if (isCategory())
      sb.append("Category,"); //$NON-NLS-1$
    if (isFullTextSearchable())
      sb.append("FullText,"); //$NON-NLS-1$
    if (isFieldSearchable())
      sb.append("Field(").append(getFieldSearchAttr().toString()).append("),"); //$NON-NLS-1$ //$NON-NLS-2$
    if (isParametricSearchable())
      sb.append("Parametric(").append(getParametricSearchAttr().toString()).append("),"); //$NON-NLS-1$ //$NON-NLS-2$
    if (isReturnable())
      sb.append("Return,"); //$NON-NLS-1$
    if (this.getDefaultValue()!=null)
      sb.append("DefaultValue=").append(getDefaultValue()); //$NON-NLS-1$
    // Each flag adds a trailing comma; the last one is removed so that "title
    // <FullText,Field(t--l)>" has no dangling separator. A default value adds no comma.
    if (sb.charAt(sb.length()-1)==',')
      sb.deleteCharAt(sb.length()-1);
    sb.append(">"); //$NON-NLS-1$
    return sb.toString();
  }
}
