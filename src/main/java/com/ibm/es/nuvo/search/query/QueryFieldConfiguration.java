/*
 * Answers questions about index fields by looking each name up in the field definition map loaded
 * when the object is built. It covers whether a field is configured, text-searchable, tokenized,
 * lemmatized, case-sensitive, parametric, date or decimal. Unknown names give false for most
 * checks, but tokenized, lemmatized and case-sensitive default to true. In those three checks,
 * "_plain" and "_plain_highlighting" are answered directly without a lookup. Filter fields come
 * from a fixed static set.
 */
package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.configuration.FieldDefinition;
import com.ibm.es.nuvo.configuration.FieldDefinitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Retrieve information about fields from the FieldDefinitions class
 */
public class QueryFieldConfiguration {

	
  private static final String COPYRIGHT = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

   
   /**
    * Map from field name to definition, fetched once in the constructor; every lookup goes through
    * getFieldDefinition.
    */
   private Map<String, FieldDefinition> fieldDefinitions;
   /**
    * Built lazily on the first call to getTextSearchableFields and reused afterwards.
    */
   private List<String> textSearchableFields;

   public QueryFieldConfiguration() {
      this.fieldDefinitions = FieldDefinitions.getFieldDefinitions();
   }

   /**
    * Returns a field definition based on the field name. Could be null.
    * 
    * @param fieldName
    * @return FieldDefinition for fieldName, could be null
    */
   FieldDefinition getFieldDefinition(String fieldName) {

      return this.fieldDefinitions.get(fieldName);

   }

   /**
    * Returns a list of all fields that can be used in a free-text search.
    * 
    * @return List of names of free-text searchable fields
    */
   List<String> getTextSearchableFields() {
      // The list is built once, with "_plain" first and then each full-text-searchable definition
      // except "_xmlvals", in map iteration order. Later calls return the same list object, so
      // changes to it are seen by every caller.
      if (this.textSearchableFields == null) {
         textSearchableFields = new ArrayList<String>();
         textSearchableFields.add("_plain");
         for (FieldDefinition fieldDef : this.fieldDefinitions.values()) {
            if (fieldDef.isFullTextSearchable() &&    !"_xmlvals".equals(fieldDef.getName()))  { //don't want _XMLvals in list of fields to search against
               textSearchableFields.add(fieldDef.getName());
            }
         }
      }
      return this.textSearchableFields;
   }


  /**
   * Fixed set of five field names that isFilter accepts; matching is exact and case-sensitive.
   */
  private static HashSet<String> filterFields = new HashSet<String>();
  static {
      filterFields.add("language");
      filterFields.add("url");
      filterFields.add("uri");
      filterFields.add("doctype");
      filterFields.add("fileext");
  }


  /**
   * Static map shared by all instances; getFieldBoost returns null for any field without an entry.
   */
  private static HashMap<String, Float> fieldBoosts = new HashMap<String, Float>();
  
  public Float
  getFieldBoost(String field)
  {
    return fieldBoosts.get(field);
  }

  ////////////////////////////////////////////
  // Utility Methods to Standardize Queries //
  ////////////////////////////////////////////  
   
  public boolean
  isConfigured(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    return (fieldDef != null);
  }

  
  public boolean
  isTextSearchable(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    if (fieldDef == null) {
		//Fields missing from the Field Definitions are not text searchable
		return false;
	}
    return fieldDef.isFullTextSearchable();
  }

  
  public boolean
  isFieldSearchable(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    if (fieldDef == null) {
		return false;
	}
    return fieldDef.isFieldSearchable();
  }
  

  public boolean
  isFilter(String fieldname)
  {
    return filterFields.contains(fieldname); 
  }

  
  public boolean 
  isTokenized(String fieldname)
  {
    // These two names are answered without the definitions, so suffixed names from
    // ParsedQuery.getHighlightedQuery get the same answer as the plain field.
    if ("_plain".equals(fieldname)) return true;
    if ("_plain_highlighting".equals(fieldname)) return true;


    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    // Attributes are read only for field-searchable definitions; a missing or non-searchable field
    // falls through to the default of true.
    if ((fieldDef != null) && (fieldDef.isFieldSearchable())) {
      return fieldDef.getFieldSearchAttr().isTokenized();
    }
    // TODO: This needs to throw an exception!!!!
    return true; 
  }


  public boolean
  isLemmatized(String fieldname)
  {
    if ("_plain".equals(fieldname)) return true;
    if ("_plain_highlighting".equals(fieldname)) return true;

    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    if ((fieldDef != null) && (fieldDef.isFieldSearchable())) {
      return fieldDef.getFieldSearchAttr().isLemmatized();
    }
    // TODO: This needs to throw an exception!!!!
    return true;  
  }


  public boolean
  isCaseSensitive(String fieldname)
  {
    // Unlike the tokenized and lemmatized checks, the plain fields report case-insensitive here,
    // while unknown fields still default to true.
    if ("_plain".equals(fieldname)) return false;
    if ("_plain_highlighting".equals(fieldname)) return false;

    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    if ((fieldDef != null) && (fieldDef.isFieldSearchable())) {
      return fieldDef.getFieldSearchAttr().isCaseSensitive();
    }
    // TODO: This needs to throw an exception!!!!
    return true; 
  }

  
  public boolean
  isParametric(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);
    return ((fieldDef != null) && (fieldDef.isParametricSearchable()));
  }
  

  public boolean
  isDate(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);

    // Unknown or non-parametric fields are never dates; the parametric type is compared by equals
    // against the Date enum value.
    if ((fieldDef != null) && (fieldDef.isParametricSearchable()))
      return fieldDef.getParametricSearchAttr().getType().equals(FieldDefinition.ParametricType.Date);
    else return false;
  }


  public boolean
  isDecimal(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);

    if ((fieldDef != null) && (fieldDef.isParametricSearchable()))
      return fieldDef.getParametricSearchAttr().getType().equals(FieldDefinition.ParametricType.Decimal);
    else return false;
  }


  public int
  getDecimalPrecision(String fieldname)
  {
    FieldDefinition fieldDef = this.getFieldDefinition(fieldname);

    // Returns 0 for unknown or non-parametric fields, so a result of 0 does not tell them apart
    // from a configured precision of 0.
    return ((fieldDef != null) && (fieldDef.isParametricSearchable())) ? fieldDef.getParametricSearchAttr().getPrecision() : 0;
  }

}
