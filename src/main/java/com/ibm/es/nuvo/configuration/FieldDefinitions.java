/*
 * Builds fixed catalogs of search-field definitions and answers questions about them. A static
 * initializer fills two sorted, read-only maps, built-in and hidden, plus a merged map that holds
 * both. It also records the subset of names that count as conflict names. getFieldDefinitions
 * returns the merged map, and isConflictFieldDefinition tests a name against the conflict list
 * without regard to case. The string constants are the XML element and attribute names that
 * FieldDefinition's writeTo methods emit. Each instance carries its own user and predefined maps
 * and a default definition, which toString reports.
 */
package com.ibm.es.nuvo.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Field definitions class.
 */
public class FieldDefinitions implements Serializable 
{
    private static final long serialVersionUID = -4649602908134002268L;
	private static final String copyright =
  		"IBM Confidential " + //$NON-NLS-1$
   		"OCO Source Materials " + //$NON-NLS-1$
   		"\u00A9 Copyright IBM Corp. 2006, 2012. " + //$NON-NLS-1$
   		"  US Government Users Restricted Rights - " + //$NON-NLS-1$
   		"Use, duplication or disclosure restricted by GSA " + //$NON-NLS-1$
   		"ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

  /**
   * The field type type. 
   */
  public enum FieldType {
      /**
       * User-defined field type.
       */
      User,
      /**
       * Predefined field type.
       */
      Predefined,
      /**
       * Built-in field type.
       */
      BuiltIn,
      /**
       * "Hidden" field type.
       */
      Hidden,
      /**
       * Default field type.
       */
      Default};
  
  /**
   * These tags are shared with FieldDefinition and its nested attribute classes, so changing a
   * value changes the XML they write.
   */
  static final String ELEM_FIELDS = "fields"; //$NON-NLS-1$
  static final String ELEM_FIELD = "field"; //$NON-NLS-1$
  static final String ATTR_NAME = "name"; //$NON-NLS-1$
  static final String ATTR_CATEGORY = "category"; //$NON-NLS-1$
  static final String ATTR_ENABLED = "enabled"; //$NON-NLS-1$
  static final String ELEM_FULL_TEXT_SEARCHABLE = "fulltextsearchable"; //$NON-NLS-1$
  static final String ELEM_FIELD_SEARCHABLE = "fieldsearchable"; //$NON-NLS-1$
  static final String ATTR_TOKENIZED = "tokenized"; //$NON-NLS-1$
  static final String ATTR_CASE_SENSITIVE = "casesensitive"; //$NON-NLS-1$
  static final String ATTR_SORTABLE = "sortable"; //$NON-NLS-1$
  static final String ATTR_LEMMATIZED = "lemmatized"; //$NON-NLS-1$
  static final String ELEM_PARAMETRIC_SEARCHABLE = "parametricsearchable"; //$NON-NLS-1$
  static final String ATTR_TYPE = "type"; //$NON-NLS-1$
  static final String ATTR_PRECISION = "precision"; //$NON-NLS-1$
  static final String ELEM_RETURNABLE = "returnable"; //$NON-NLS-1$
  /**
   * "default" is used twice: as the outer element for a Default-type definition and as the nested
   * element that carries a field's default value.
   */
  static final String ELEM_DEFAULT_VALUE = "default"; //$NON-NLS-1$
  static final String TYPE_PREDEFINED = "predefined"; //$NON-NLS-1$

  /**
   * These per-instance maps may be unset; toString prints an unset map as null.
   */
  private Map<String, FieldDefinition> userFields;
  private Map<String, FieldDefinition> predefinedFields;
  private Map<EnumSet<FieldType>, Map<String, FieldDefinition>> mapCache;
  /**
   * The three static maps are assigned once in the static initializer and wrapped as unmodifiable,
   * so every instance and caller sees the same catalogs.
   */
  private static Map<String, FieldDefinition> builtInFields; 
  private static Map<String, FieldDefinition> hiddenFields;
  private static Map<String, FieldDefinition> defaultFields;
  /**
   * Holds lowercase names only, because FieldDefinition lowercases its name in the constructor;
   * lookups must lowercase too.
   */
  private static List<String> conflictFieldNames = new ArrayList<String>();
  private FieldDefinition defaultDefinition;
  
  /**
   * Contains every FieldType constant.
   */
  public final static EnumSet<FieldType> ALL = EnumSet.of(
    FieldType.User,
    FieldType.Predefined,
    FieldType.BuiltIn,
    FieldType.Hidden,
    FieldType.Default);
  
  /**
   *  Returns a string representation of the field definitions object.
   */  
  @Override
  public String toString() 
  {
    final StringBuilder sb = new StringBuilder(128);
    // An unset map is appended as the text null.
    sb.append("UserFields : ").append(userFields); //$NON-NLS-1$
    sb.append(", PredefinedFields : ").append(predefinedFields); //$NON-NLS-1$
    if (defaultDefinition!=null)
      sb.append(", DefaultField : " + defaultDefinition); //$NON-NLS-1$
    return sb.toString();
  }
  
 /**
  * The static block to initialize the built-in and hidden fields.
  * Initializes the <code>builtInFields</code>, <code>hiddenFields</code>, and
  * <code>defaultFields</code> variables.
  */
  static {
    // tmp collects one group at a time and is then replaced, while merged accumulates both groups;
    // TreeMap keeps iteration in alphabetical name order.
    Map<String, FieldDefinition> tmp = new TreeMap<String, FieldDefinition>();
    Map<String, FieldDefinition> merged = new TreeMap<String, FieldDefinition>();
    FieldDefinition def = new FieldDefinition("title"); //$NON-NLS-1$
    def.setFullTextSearchable(true);
    def.setFieldSearchable(true);
    // Storing an explicit false differs from leaving the flag unset. The getter returns false in
    // both cases, but writeTo emits a returnable element with enabled=false only when the value is
    // set.
    def.setReturnable(false);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
    
    def = new FieldDefinition("language");//$NON-NLS-1$
    def.setFieldSearchable(true);
    // The setter stores a clone. The one-argument constructor sets only tokenized=false, so the
    // other attributes read as their defaults: case-insensitive, not sortable, lemmatized.
    def.setFieldSearchAttr(new FieldDefinition.FieldSearchAttributes(false)); // untokenized
    def.setReturnable(true);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
    
    def = new FieldDefinition("abstract"); //$NON-NLS-1$
    def.setFullTextSearchable(true);
    def.setFieldSearchable(true);
    def.setReturnable(false);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
    
    def = new FieldDefinition("description");//$NON-NLS-1$
    def.setFullTextSearchable(true);
    def.setFieldSearchable(true);
    def.setReturnable(false);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
    
    def = new FieldDefinition("keywords"); //$NON-NLS-1$
    def.setFullTextSearchable(true);
    def.setFieldSearchable(true);
    def.setReturnable(false);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());

    def = new FieldDefinition("subject"); //$NON-NLS-1$
    def.setFullTextSearchable(true);
    def.setFieldSearchable(true);
    def.setReturnable(false);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
 
    // The wrapper keeps a reference to the built-in map, so reassigning tmp below does not affect
    // builtInFields.
    builtInFields = Collections.unmodifiableMap(tmp);
   
    // Hidden fields.
    tmp = new TreeMap<String, FieldDefinition>();

    // This name is stored in hidden and merged but not added to the conflict list; the same holds
    // for _xmlvals, _plain and _code.
    def = new FieldDefinition("_stype"); //$NON-NLS-1$
    def.setFieldSearchable(true);
    def.setFieldSearchAttr(new FieldDefinition.FieldSearchAttributes(false));
    def.setReturnable(true);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    
    def = new FieldDefinition("metadate");//$NON-NLS-1$
    def.setFieldSearchable(true);
    def.setFieldSearchAttr(new FieldDefinition.FieldSearchAttributes(false));
    def.setReturnable(true);
    def.setParametricSearchable(true);
    // Precision stays unset, so getPrecision returns the default of 15.
    def.setParametricSearchAttr(new FieldDefinition.ParametricSearchAttributes(
    		FieldDefinition.ParametricType.Date));
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
    
    // Only the full-text flag is set; the other flags read as false, and writeTo writes no
    // elements for them.
    def = new FieldDefinition("_xmlvals"); //$NON-NLS-1$
    def.setFullTextSearchable(true);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);

    def = new FieldDefinition("_plain"); //$NON-NLS-1$
    def.setFullTextSearchable(true);
    def.setFieldSearchable(false);
    def.setParametricSearchable(false);    
    def.setReturnable(false);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    
    def = new FieldDefinition("_code"); //$NON-NLS-1$
    def.setParametricSearchable(true);
    def.setParametricSearchAttr(new FieldDefinition.ParametricSearchAttributes(
    		FieldDefinition.ParametricType.Decimal));
    def.setReturnable(true);
    def.setFieldSearchable(true);
    def.setFieldSearchAttr(new FieldDefinition.FieldSearchAttributes(false)); // untokenized
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);

    // untokenized and case-sensitive
    def = new FieldDefinition("uri"); //$NON-NLS-1$
    def.setReturnable(true);
    def.setFieldSearchable(true);
    // The attributes are cloned by setFieldSearchAttr, so changing attr after that call would not
    // change def.
    FieldDefinition.FieldSearchAttributes attr = new FieldDefinition.FieldSearchAttributes(false);
    attr.setCaseSensitive(true);
    def.setFieldSearchAttr(attr);
    tmp.put(def.getName(), def);
    merged.put(def.getName(), def);
    conflictFieldNames.add(def.getName());
    
    hiddenFields = Collections.unmodifiableMap(tmp);
    
    // merged ends with 12 distinct names: 6 built-in and 6 hidden. A hidden name equal to a
    // built-in name would replace the built-in entry here.
    defaultFields = Collections.unmodifiableMap(merged);
  }

  /**
   * Returns the static public readonly map of all internally used field
   * definitions. This map includes the conflict field list.
   * @see #isConflictFieldDefinition(String)
   */
  public static final Map<String, FieldDefinition> getFieldDefinitions() {
    // Callers cannot add or remove entries, but the definitions in the map are the shared
    // instances built in the static initializer.
    return defaultFields;
  }
  
  /**
   * Returns <code>true</code> when the field name is one of the conflict
   * field names; otherwise, <code>false</code> is returned.
   */
  public static final boolean isConflictFieldDefinition(String name) {
    // A null name returns false instead of throwing.
    if (name==null)
      return false;
    // Lowercasing makes "Title" and "URI" match the stored "title" and "uri"; "_code" returns
    // false because it was never added to the list.
    return conflictFieldNames.contains(name.toLowerCase());
  }
}
