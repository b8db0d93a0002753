/*
 * Abstract span query over several tag names in one field, each name held as a Term. getSpans
 * returns a TagSpans directly for a single term; otherwise it builds one SpanTagQuery per term and
 * hands them to the subclass's getSpans. Equality and hash code depend only on the set of terms.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.ToStringUtils;

public abstract class SpanCompoundTagQuery extends SpanQuery {

	Term[] terms=null;
	
	private static final long serialVersionUID = 1L;
	
	private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Rejects a null or empty name list. The field name comes from the term definition.
	 */
	public SpanCompoundTagQuery(String[] tagNames, SpanTermDefinition std)
			 {
		if (tagNames==null || tagNames.length==0)
			throw new IllegalArgumentException(
				"SpanCompoundTagQuery: No tag names given for intersection.");
		terms=new Term[tagNames.length];
		for (int i=0; i<tagNames.length; i++) {
			terms[i]=new Term(std.getFieldName(),tagNames[i]);
		}
	}

	/**
	 * Same rule, reported as IOException. The field is the default field with a "_xmltags" prefix,
	 * so tags a and b with field body give terms _xmltagsbody:a and _xmltagsbody:b.
	 */
	public SpanCompoundTagQuery(String[] tagNames, String defaultField) 
			throws IOException {
		if (tagNames==null || tagNames.length==0)
			throw new IOException("No tag names given for intersection");
		terms=new Term[tagNames.length];
		for (int i=0; i<tagNames.length; i++) {
			terms[i]=new Term("_xmltags"+defaultField,tagNames[i]);
		}
	}
	
	/**
	 * Returns null when the terms do not all share one field. Both constructors give every term
	 * the same field.
	 */
	public String getField() {
		String field=terms[0].field();
		for (int i=1; i<terms.length; i++) {
			if (!terms[i].field().equals(field)) return null;
		}
		return field;
	}
	
	protected abstract Spans getSpans(SpanTagQuery[] tagQueries, IndexReader reader) 
			throws IOException;
	
	public Spans getSpans(IndexReader reader) 
		throws IOException {
		if (terms.length==1) {
			return new TagSpans(reader.termPositions(terms[0]));
		}
		SpanTagQuery[] tagQueries=new SpanTagQuery[terms.length];
		for (int i=0; i<terms.length; i++) {
			tagQueries[i]=new SpanTagQuery(terms[i].field(),terms[i].text());
		}
		return getSpans(tagQueries, reader);
	}
	
	 public void extractTerms(Set termsSet) {
		     for (int i=0; i<terms.length; i++)
		    	   termsSet.add(terms[i]);
	   }
	 
	 /**
	  * The field argument is ignored.
	  */
	 public String toString(String field) {
		  return toString();
	   }
	 
	 /**
	  * Example: a subclass whose queryString is X, over tags a and b, prints X(a, b) followed by
	  * the boost suffix.
	  */
	 public String toString() {
		    StringBuffer buffer = new StringBuffer();
		    buffer.append(queryString());
		    buffer.append("(");
		    for (int i=0; i<terms.length; i++) {
		    	buffer.append(terms[i].text());
		    	if (i!=terms.length-1) buffer.append(", ");
		    }
		    buffer.append(")");
		    buffer.append(ToStringUtils.boost(getBoost()));
		    return buffer.toString();
	   }
	 
	   protected abstract String queryString();
	   
	   /**
	    * Both term lists are collected into HashSets, which drops duplicates, and the sets are
	    * walked in parallel. Any unequal pair or leftover term makes the queries unequal, and
	    * subclass and boost are not compared.
	    */
	   public boolean equals(Object other) {
			   if (other instanceof SpanCompoundTagQuery) {
			   SpanCompoundTagQuery otherCompound=(SpanCompoundTagQuery)other;
			   Set otherTerms=new HashSet();
			   Set thisTerms=new HashSet();
			   otherCompound.extractTerms(otherTerms);
			   this.extractTerms(thisTerms);
			   Iterator otherTermsIterator=otherTerms.iterator();
			   Iterator thisTermsIterator=thisTerms.iterator();
		   while(otherTermsIterator.hasNext()) {
				   if (!thisTermsIterator.hasNext()) return false;
				   if (!((Term)otherTermsIterator.next()).equals(((Term)thisTermsIterator.next())))
					  return false;
		   }
		   return !thisTermsIterator.hasNext();
		   } else return false;
	   }
	   
	   /**
	    * Sums term hash codes over the same set, so the result does not depend on term order.
	    */
	   public int hashCode() {
			   int hash=0;
			   Set terms=new HashSet();
			   this.extractTerms(terms);
			   Iterator thisTermsIterator=terms.iterator();
		   while(thisTermsIterator.hasNext()) {
				   hash+=((Term)(thisTermsIterator.next())).hashCode();
		   }
		   return hash;
	   }
}
