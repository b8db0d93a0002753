package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.ilel.markup.query.MarkupQuery;

import java.util.ArrayList;

import org.apache.lucene.search.Query;

/**
 * Store a mapping between Query classes and objects that map those types of queries into 
 * a form executable by MarkupSearcher.
 */
public class XMLPathQueryMap {
  
  /**
   * Structure for a tree of Entry objects arranged with superclass-to-subclass
   * (or equivalently "x isAssignableFrom y" to "x is parent of y") edges.
   * This allows finding a "best match" for the Class of a type of query,
   * i.e. the entry for the most specific registered class.
   */
  private class Entry {
    public Entry(Class<? extends Query> clazz, XMLPathQueryMapper mapper) {
      this.clazz = clazz;
      this.mapper = mapper;
    }
    
    /**
     * Keeps this Entry's children as most-specific-known subtrees: an exact class match only swaps
     * the mapper, a registered superclass takes the insert recursively, and registered subclasses
     * are moved under the new entry.
     */
    public void insert(Class<? extends Query> clazz, XMLPathQueryMapper mapper) {
      Entry newEntry = null; // Will be placed into tree if we need a new Entry
                             // to be inserted into this Entry's 'children' list.
      
      int j = 0;
      
      while (j < children.size()) {
        Entry kid = children.get(j);
        
        if (clazz.equals(kid.clazz)) { // If an entry matching this Class already exists,
                                       // simply set its mapper, as it is a node that we
                                       // want to update. No children will be needed, as its 
                                       // children are already correctly set.
          
          kid.mapper = mapper;  // Update mapper to provided
          return;               // No traversal or reorganizing is needed
        } else if (kid.clazz.isAssignableFrom(clazz)) {
          kid.insert(clazz, mapper);
          return;
        } else if (clazz.isAssignableFrom(kid.clazz)) {
          if (newEntry == null) {
            newEntry = new Entry(clazz, mapper);
          }
          newEntry.children.add(kid); // Rethink Entry hierarchy: descendant needs new ancestor
          // The remove shifts the next sibling into index j, so j stays put; several siblings can
          // be gathered under one new entry in a single pass.
          children.remove(j);  // We don't increment 'j' because we deleted the entry,
                               // so the index of the following entry is still same
                               // as our deleted one.

        } else {
          j += 1; 
        }
      }
      
      // If we got here, then the new entry needs to be added as a sibling of the items in
      // 'children' on this Entry.
      
      if (newEntry == null) {
        // Reached when no sibling is a superclass or an equal class; the new entry becomes a
        // sibling, keeping any subclasses it gathered.
        newEntry = new Entry(clazz, mapper);
      }
      
      children.add(newEntry);
    }
    
    /**
     * Walks down to the most specific registered superclass of clazz. Only the first assignable
     * child is followed, and siblings are never assignable to one another, so at most one path
     * matches. The root has a null mapper, so an unregistered class yields null.
     */
    public XMLPathQueryMapper findMapperForClass(Class<? extends Query> clazz) {
      //
      // We will choose the child marked as having a mapper defined that is (or descends from)
      // a handler for the requested class.
      // 
      
      for (int k=children.size(), j=0; j<k; ++j) {
        Entry kid = children.get(j);
        
        if (kid.clazz.isAssignableFrom(clazz)) {
          return kid.findMapperForClass(clazz);  // This is a recursive call
        }
      }
      
      // No child covers clazz, so this entry's own mapper is the best match.
      return mapper;  // Doesn't help children, so return self
    }
    
    /**
     * Return a string containing a "tree" diagram of the hierarchy of classes of Query objects
     * for which mappings have been defined.
     */
    
    public String toString() {
      return toString(0);
    }
      
    public String toString(int indent) {
      String indentString = "";
      for (int j=0; j<indent; ++j) indentString += "  ";
      
      StringBuilder sb = new StringBuilder();
      for (int j=0; j<children.size(); ++j) {
        sb.append(indentString).append(children.get(j).clazz.getName()).append("\n");
        sb.append(children.get(j).toString(indent+1));
      }
      return sb.toString();
    }
    
    public ArrayList<Entry> children = new ArrayList<Entry>(2);
    public Class<? extends Query> clazz;
    public XMLPathQueryMapper mapper;
  }

  /**
   * Register the given mapper to know how to transform a Lucene query of the given class
   * into a query form executable by the MarkupSearcher ("MarkupQuery").
   */
  public void mapQueryClass(Class<? extends org.apache.lucene.search.Query> clazz, XMLPathQueryMapper mapper) {
    // Nulls are refused because the tree calls isAssignableFrom on clazz, and a null mapper would
    // read as "no mapping" during lookup.
    if (clazz == null || mapper == null) {
      throw new IllegalArgumentException("Null class or mapper argument.");
    }
    root.insert(clazz, mapper);
  }
  
  /**
   * Given a non-MarkupQuery query, convert it into a MarkupQuery object.
   * @throws QueryParserException
   */
  public org.apache.lucene.search.Query mapQuery(org.apache.lucene.search.Query query) throws QueryParserException {
    if (query == null) {
      throw new QueryParserException("Null query argument");
    }
    
    // Lookup is by the runtime class, so a query subclass with no mapping of its own falls back to
    // its nearest registered ancestor's mapper.
    XMLPathQueryMapper mapper = root.findMapperForClass(query.getClass());
    if (mapper == null) {
      throw new QueryParserException("Unable to convert query to markup: " + query);
    }

    org.apache.lucene.search.Query markupQuery = mapper.mapQuery(query, this);
    // The result is dereferenced with no null check, so a mapper that returns null makes this
    // throw NullPointerException rather than QueryParserException.
    if (!MarkupQuery.class.isAssignableFrom(markupQuery.getClass())) {
      throw new QueryParserException("Conversion of " + query + " to markup did not produce a MarkupQuery.");
    }
    
    return markupQuery;
  }
  
  /**
   * Removes all mappings.
   */
  public void clear() {
    // A fresh root drops every registration at once; the root's null clazz is never tested because
    // lookups only compare against children.
    root = new Entry(null, null);  // The root node has no query class or mapper associated with it.
  }
    
  public String toString() {
    return root.toString();
  }
  
  // ---------------------------------------------------------------------
  
  private Entry root = new Entry(null, null);
  
  XMLPathQueryMapper mapperFor(Class<? extends Query> clazz) {
    return root.findMapperForClass(clazz);
  }

  // ---------------------------------------------------------------------
  
  private static final String copyright = 
      "Example Corp. Confidential OCO Source Materials "
      +"\u00A9 Copyright Example Corp. 2006, 2012.   "
      +"US Government Users Restricted Rights - Use, duplication or disclosure "
      +"restricted by GSA ADP Schedule Contract with Example Corp.";
}
