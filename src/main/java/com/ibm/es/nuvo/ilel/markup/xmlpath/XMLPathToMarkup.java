package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.ilel.markup.query.MarkupAndQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupAttributeQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupContainsQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupContextQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupLeafQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupOrQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupTagQuery;
import com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanMultiPhraseQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanMultiTermQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanNumericQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanWildcardPhraseQuery;
import com.ibm.es.nuvo.search.query.NegatedQuery;
import com.ibm.es.nuvo.search.query.WildcardPhraseQuery;
import com.ibm.es.nuvo.search.query.WildcardPhraseQueryWrapper;
import com.ibm.es.nuvo.util.decimal.DateTimeDecimal;
import com.ibm.es.nuvo.util.decimal.Decimal;
import com.ibm.es.nuvo.util.decimal.DecimalCondition;
import com.ibm.es.nuvo.util.decimal.DecimalEquals;
import com.ibm.es.nuvo.util.decimal.DecimalLower;
import com.ibm.es.nuvo.util.decimal.DecimalNotEquals;
import com.ibm.es.nuvo.util.decimal.DecimalUpper;
import com.ibm.es.nuvo.util.decimal.NumericDecimal;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

/**
 * Utility class to perform the conversion of a parsed XPath statement into 
 * nested markup queries. 
 *
 */
public class XMLPathToMarkup {
		
	/**
	 * Convert a parsed XPath query into corresponding markup query. The main
	 * work is done by <code>toMarkup(XMLPathQuery)</code>.
	 * @param inputTree
	 * @return the markup tree which corresponds to the root node of the
	 * XPath query.
	 * @throws ExtendedException 
	 */
	static MarkupBooleanQuery convertToMarkup(XMLPathQuery inputTree) throws ExtendedException {
		// A null tree yields null. The root constraints are collected in an AND node and attached
		// with MUST.
		return (inputTree == null ? null : toMarkup(inputTree, new MarkupAndQuery(), BooleanClause.Occur.MUST)); 
	}	

	/**
	 * This method is essentially a dispatcher that processes the given 
	 * <code>inputTree</code> node, and creates the corresponding markup query 
	 * element. 
	 * <br>
	 * The methods takes as input a (recursively nested) parsed 
	 * XPath query tree, and converts it into a hierarchically nested Markup 
	 * query. 
	 * @param inputTree the parsed XPath query
	 * @param outputTree the markup query under construction
	 * @param incomingAttachSense the occurrence with which this node's 
	 * constraint is attached to the parent node. 
	 * @return the markup tree under construction, or null if a numeric
	 * comparison leaf was attached
	 * @throws ExtendedException 
	 */
	private static MarkupBooleanQuery toMarkup
		(XMLPathQuery inputTree, MarkupBooleanQuery outputTree, BooleanClause.Occur incomingAttachSense) 
			throws ExtendedException {
		
		MarkupBooleanQuery mbq = null;
		MarkupLeafQuery mlq = null;
		// Attribute paths are compared against the attribute-value field and all others against
		// the tag-content field. The name is looked up on every call, so a change made through
		// setFieldName applies to later conversions.
		String textFieldName = (inputTree.getPathContext().isAttribute() ? 
				getFieldName(FieldNameEnum.AttributeValueFieldName) : 
				getFieldName(FieldNameEnum.TagContentFieldName));
		
		BooleanClause.Occur outgoingAttachSense = incomingAttachSense;

		if(inputTree instanceof XMLPathLogicalOp) {
			XMLPathLogicalOp.Op logicalOperator = ((XMLPathLogicalOp) inputTree).getOperator();
		
			if(logicalOperator == XMLPathLogicalOp.Op.And) {
				mbq = new MarkupAndQuery();
				outgoingAttachSense = BooleanClause.Occur.MUST;
			} else if(logicalOperator == XMLPathLogicalOp.Op.Or) {
				mbq = new MarkupOrQuery();
				outgoingAttachSense = BooleanClause.Occur.SHOULD;
			} else if(logicalOperator == XMLPathLogicalOp.Op.Not) {
				// set NOT attach point on parent node
				outgoingAttachSense = BooleanClause.Occur.MUST_NOT;
			} else {
				throw new IllegalStateException("Unexpected logical operator " + logicalOperator);
			}
		} else if(inputTree instanceof XMLPathContains) { 
			XMLPathContains xpc = (XMLPathContains) inputTree;
			// Throws QueryParserException when the contains/excludes map has no mapper for the
			// query, or when the mapper returns null.
			Query q = convertParsedQuery(xpc.getQuery(), textFieldName);
						
			outputTree.add(q, incomingAttachSense, false);			
			return outputTree;
		} else if (inputTree instanceof XMLPathComparison) {
			XMLPathComparison xc = (XMLPathComparison) inputTree;
			
			// A comparison that carries a parsed query is treated as a string comparison.
			// Otherwise the literal value is compared numerically against the field named by the
			// path context.
			if(xc.getQuery() != null) {
				mbq = convertStringComparison(xc.getOperator(), xc.getQuery());			
			} else {
				mlq = convertNumericComparison(xc.getOperator(), xc.getValue(), inputTree.getPathContext().getName());
			}
		} else {			
			XMLPathQuery.XPathQueryNodeDepth_t inputDepth = inputTree.getDepth();
			/* 
			 * Nesting depth of this node relative to its parent: 0 for the
			 * same node, 1 for a direct child, -1 for any descendant.
			 */
			int markupInputDepth = 0;
			
			switch(inputDepth) {
			case SAME:
				markupInputDepth = 0;
				break;
			case DIRECT_CHILD:
				markupInputDepth = 1;
				break;
			case DESCENDANT:
				markupInputDepth = -1;
				break;
			default:
				break;
			}
			
			/*
			 * A direct child without a parent, or an attribute with no 
			 * descendant wildcard in the query, needs no depth restriction
			 */
			if(inputDepth == XMLPathQuery.XPathQueryNodeDepth_t.DIRECT_CHILD 
					&&  (inputTree.getParent() == null 
							|| 
						 (inputTree.isAttribute() && !XMLPathQuery.hasDescendantWildCard(inputTree)))
						
					)
			{
				markupInputDepth = 0;
			}
			
			/* 
			 * Adjust the depth restriction for every wildcard ancestor that
			 * lies between this node and the nearest named ancestor.
			 */
			if(!inputTree.getName().equals("*")) {
				// for each wildcard parent, widen the depth restriction
				XMLPathQuery p = inputTree.getParent();
				// Walks up through consecutive "*" ancestors until a named one or the root. For
				// example, a named DIRECT_CHILD node (depth 1) under a non-root "*" DIRECT_CHILD
				// becomes 2. Under a non-root "*" DESCENDANT, 1 is negated to -1 and then
				// decremented to -2.
				while(p != null && p.getName().equals("*")) {
					// A positive depth turns negative as soon as a DESCENDANT wildcard is crossed.
					// From then on every further non-root step decrements it, so the value never
					// returns to positive.
					if(markupInputDepth > 0 && (p.getDepth() == XMLPathQuery.XPathQueryNodeDepth_t.DESCENDANT)) {
						markupInputDepth *= -1;
					}

					if(p.getParent() != null) {
						// p is not the root element
						if(markupInputDepth >= 0 && p.getDepth() == XMLPathQuery.XPathQueryNodeDepth_t.DIRECT_CHILD) {
							markupInputDepth++;
						} else {
							markupInputDepth--;
						}
					} else {
						// p is the root element
						if(markupInputDepth == 0 && p.getDepth() == XMLPathQuery.XPathQueryNodeDepth_t.DESCENDANT) {
							markupInputDepth = -1;
						}
					}
					p = p.getParent();
				}
				
				String localFieldName = (inputTree.isAttribute() ?
						getFieldName(FieldNameEnum.AttributeFieldName) :
						getFieldName(FieldNameEnum.TagFieldName)); 
				SpanTermDefinition std = new SpanTermDefinition(inputTree.getName(), localFieldName);
				MarkupContextQuery context = (inputTree.isAttribute() ? 
						new MarkupAttributeQuery(std) :						
						new MarkupTagQuery(std, inputTree.isTarget())); 
				
				mbq = new MarkupContainsQuery(BooleanClause.Occur.MUST, context, markupInputDepth);
				outgoingAttachSense = BooleanClause.Occur.MUST;
				
			} else {
				// A wildcard node creates no markup node of its own. Its children are attached
				// directly to outputTree with the same attach sense.
				if(inputTree.getChildren() == null || inputTree.getChildren().size() == 0) {
					// leaf element
					
					// reject a wildcard leaf whose ancestors are all wildcards
					boolean totallyWild = true;
					XMLPathQuery p = inputTree.getParent(); 
					// Scans all ancestors. One named ancestor is enough to allow the wildcard
					// leaf.
					while(p != null) {
						if(!p.getName().equals("*")) {
							totallyWild = false;
							break;
						}
						p = p.getParent();
					}
					
					if(totallyWild) {
						throw new ExtendedException(new Message("X0051E.XML"));
					}
				}
			}
		}
		
		// A numeric leaf is attached with the incoming sense and ends the recursion with a null
		// return. The recursive calls below ignore the return value, so this null never reaches
		// the caller of convertToMarkup.
		if(mlq != null) {
			outputTree.add(new BooleanClause(mlq, incomingAttachSense));
			
			// leaf queries have no children to process
			return null;
		}
		
		// From here on, children attach to the newly created node. Without a new node they attach
		// to the incoming parent.
		if(mbq != null) {
			outputTree.add(new BooleanClause(mbq, incomingAttachSense));
			outputTree = mbq;
		}
		
		if(inputTree.getChildren() != null) {
			
			Iterator<XMLPathQuery> it = inputTree.getChildren().iterator();
			while(it.hasNext()) {
				// Children use outgoingAttachSense: MUST under And, SHOULD under Or, MUST_NOT
				// under Not, MUST under a named path step. Otherwise they inherit the sense this
				// node received.
				toMarkup(it.next(), outputTree, outgoingAttachSense);
			}
		}
		
		return outputTree;
	}
	

	/** Identification labels for the query mappers */
	public enum QueryMapperIDs {
		StringComparison,
		ContainsExcludes
	};
	
	  /**
	   * Returns the shared static maps themselves. Changes made to them, or by
	   * restoreDefaultQueryMapping, affect all later conversions.
	   */
	  public static XMLPathQueryMap[] getQueryMappers() {
		  
		  XMLPathQueryMap[] queryMaps = { stringComparisonMap, containsExcludesMap };
		  return queryMaps;
	  }
	  
	/**
	 * Generate a markup query based on a specification of a numeric comparison
	 * (possibly on a specific attribute). 
	 * @param op the XML comparison operation, which specifies the comparison
	 * to be performed.
	 * @param comparisonValue the value against which the comparison is to be
	 * performed 
	 * @param attributeName optional name of an attribute, if the query must 
	 * refer to a specific attribute.
	 * @return the generated markup query.
	 */
	private static MarkupLeafQuery convertNumericComparison(
			XMLPathComparison.Op op, XMLPathLiteral comparisonValue,
			String attributeName) {

		// The literal is chosen in a fixed order: double, long, date, then the string parsed as a
		// decimal. The first non-null one wins.
		Decimal decimal = (comparisonValue.doubleLiteral != null ? new NumericDecimal(comparisonValue.doubleLiteral.doubleValue(), 15) :
			(comparisonValue.longLiteral != null ? new NumericDecimal(comparisonValue.longLiteral.longValue()) :
				(comparisonValue.indexableDateLiteral != null ? new DateTimeDecimal(comparisonValue.indexableDateLiteral) : 
					Decimal.parseDecimal(comparisonValue.stringLiteral, 15))));
		DecimalCondition decimalCondition;
		
		if(op == XMLPathComparison.Op.Equal) {
			decimalCondition = new DecimalEquals(decimal);
		} else if(op == XMLPathComparison.Op.NotEqual) {
			decimalCondition = new DecimalNotEquals(decimal);
		} else if(op == XMLPathComparison.Op.GreaterThan) {
			// GreaterThan builds a lower bound on the value, and the OrEqual forms pass true as
			// the second argument. Likewise, the LessThan forms build an upper bound.
			decimalCondition = new DecimalLower(decimal, false);
		} else if (op == XMLPathComparison.Op.GreaterThanOrEqual) {
			decimalCondition = new DecimalLower(decimal, true);
		} else if (op == XMLPathComparison.Op.LessThan) {
			decimalCondition = new DecimalUpper(decimal, false);
		} else {
			// op == XMLPathComparison.Op.LessThanOrEqual
			decimalCondition = new DecimalUpper(decimal, true);
		}
		
		SpanQuery sq = new SpanNumericQuery(attributeName, decimalCondition);
		// The same span query is passed as both arguments.
		return new MarkupLeafQuery(sq, sq);
	}

	/**
	 * Generate specific markup query for a parsed query which presents a 
	 * string comparison. The resulting query must thus match the comparison 
	 * in the given manner (<code>op</code>), against the specified value 
	 * (<code>comparisonQuery</code>).
	 * 
	 * @param op the type of comparison to be performed
	 * @param comparisonQuery the value to be compared with
	 * @return a specific markup query which identifies an element that obeys
	 * the specified comparison.
	 */
	private static MarkupBooleanQuery convertStringComparison(XMLPathComparison.Op op, Query comparisonQuery) throws QueryParserException {
		// Fails with QueryParserException when no string-comparison mapper exists for the query
		// type or the mapper returns null, for example for a lemma term query.
		Query mq = stringComparisonMap.mapQuery(comparisonQuery);
		if (mq==null) {
			throw new QueryParserException(new Message("P0037E.UNSUPPORTED_XML_QUERY_TYPE", comparisonQuery));
		}

		// now mq contains a markup query that we can attach to a parent
		MarkupOrQuery moq = new MarkupOrQuery();
		
		// The mapped query is wrapped in an OR node added with MUST and the force flag set.
		moq.add(mq, BooleanClause.Occur.MUST, true);
		
		// NotEqual negates the whole comparison: the OR node is placed as a MUST_NOT clause inside
		// a new AND node.
		if(op == XMLPathComparison.Op.NotEqual) {
			MarkupAndQuery maq = new MarkupAndQuery();
			maq.add(moq, BooleanClause.Occur.MUST_NOT, true);
			return maq;
		}

		return moq;
	}

	/**
	 * Convert a contains expression (which can reference a complex query) into
	 * an appropriate Markup expression, using the contains/excludes query map.
	 * 
	 * @param query the query to be converted in Markup format
	 * @param fieldName the text field the expression refers to
	 * @return a markup query which corresponds to the given
	 * Lucene <code>query</code>.
	 * @throws QueryParserException if the query type is not supported
	 */
	private static Query convertParsedQuery(Query query, String fieldName) 
		throws QueryParserException {

		Query q = containsExcludesMap.mapQuery(query);
		if (q==null) {
			throw new QueryParserException(new Message("P0037E.UNSUPPORTED_XML_QUERY_TYPE", query));
		}

		return q;
	}

	public enum FieldNameEnum {
		TagContentFieldName,
		TagFieldName,
		AttributeFieldName,
		AttributeValueFieldName,
		NumericValueFieldName
	}; 

	/**
	 * This map is static and shared across all uses. setFieldName replaces an entry for every
	 * later caller.
	 */
	private final static HashMap<FieldNameEnum, String> fieldNames = new HashMap<FieldNameEnum, String>();
	static {
		fieldNames.put(FieldNameEnum.TagFieldName, "_xmltags");
		fieldNames.put(FieldNameEnum.AttributeFieldName, "_xmlatts");
		fieldNames.put(FieldNameEnum.AttributeValueFieldName, "_xmlvals");		
		fieldNames.put(FieldNameEnum.TagContentFieldName, "_plain");
		fieldNames.put(FieldNameEnum.NumericValueFieldName, "_numvals");
	}

	public static String getFieldName(FieldNameEnum whichFieldName) {
		return fieldNames.get(whichFieldName);
	}

	public static void setFieldName(FieldNameEnum whichFieldName, String newFieldName) {
		fieldNames.put(whichFieldName, newFieldName);
	}

	
	/**
	 * These fields must be declared before the static block below. Static initializers run in
	 * textual order, so the maps are created before restoreDefaultQueryMapping fills them.
	 */
	private static XMLPathQueryParser.LemmaFilter lemmaFilter = new XMLPathQueryParser.LemmaFilter();
	/* two mappers for different query contexts */
	private static XMLPathQueryMap stringComparisonMap = new XMLPathQueryMap();
	private static XMLPathQueryMap containsExcludesMap = new XMLPathQueryMap();
	
	/**
	 * Set the lemma filter that is used when mapping term queries
	 * @param newLemmaFilter the LemmaFilter object to use.
	 */
	public static void setLemmaFilter(XMLPathQueryParser.LemmaFilter newLemmaFilter) {
		lemmaFilter = newLemmaFilter;
	}

	static {
		 // Reset the default query mapping
		restoreDefaultQueryMapping();
	}
	
	 /**
	  * Rebuilds both maps from scratch. Each map is cleared first, so any mappers registered
	  * earlier are discarded.
	  */
	 public static void restoreDefaultQueryMapping(){
		XMLPathQueryMapper termQueryMapper = new XMLPathQueryMapper() {
			public Query mapQuery(Query query, XMLPathQueryMap map) throws QueryParserException {
				// Returning null here makes the enclosing conversion throw the unsupported-query
				// exception when this query is the top-level query.
				if (lemmaFilter.isLemmaQuery(query)) {
					// If this is a lemma query then it can't be dashed off as being a simple term query.
					// Return null to skip this query.
					return null;
				} else {
					TermQuery termQuery = (TermQuery)query;
					return new MarkupLeafQuery(query, new SpanTermQuery(termQuery.getTerm()));
				}
			}
		};

		XMLPathQueryMapper multiTermQueryMapperSC = new XMLPathQueryMapper() {
			@Override
			public Query mapQuery(Query query, XMLPathQueryMap map)
					throws QueryParserException {
				MarkupLeafQuery mlq = new MarkupLeafQuery(query, new SpanMultiTermQuery((MultiTermQuery)query));
				// String comparisons require the whole element content to match. The
				// contains/excludes variants below do not set this flag.
				mlq.setCompleteMatchRequired(true);
				return mlq;
			}
		};
		
		XMLPathQueryMapper multiPhraseQueryMapperSC = new XMLPathQueryMapper() {
			@Override
			public Query mapQuery(Query query, XMLPathQueryMap map)
					throws QueryParserException {
				MarkupLeafQuery mlq = new MarkupLeafQuery(query, new SpanMultiPhraseQuery((MultiPhraseQuery)query));
				mlq.setCompleteMatchRequired(true);
				return mlq;
			}
		};
		
		XMLPathQueryMapper booleanQueryMapperSC = new XMLPathQueryMapper() {
			public Query mapQuery(Query query, XMLPathQueryMap map) throws QueryParserException {
				BooleanClause[] inputClauses = ((BooleanQuery)query).getClauses();
				MarkupBooleanQuery mbq = null;
				boolean hasMust = false;
				boolean hasShould = false;
				boolean force = false;

				// An empty boolean query maps to null, which the callers report as unsupported.
				if (inputClauses==null || inputClauses.length==0) {
					return null;
				}

				for(BooleanClause clause : inputClauses) {
					if (clause.getOccur()==BooleanClause.Occur.MUST) {
						hasMust = true;
					} else if (clause.getOccur()==BooleanClause.Occur.SHOULD) {
						hasShould = true;
					}
				}

				// Only-MUST clauses become an AND node. A mix of MUST and SHOULD becomes an OR
				// node with force set. Everything else, including only MUST_NOT clauses, becomes
				// an unforced OR node.
				if (hasMust) {
					if (!hasShould) {
						mbq = new MarkupAndQuery();
					} else {
						mbq = new MarkupOrQuery();
						force = true;
					}
				} else {
					mbq = new MarkupOrQuery();
				}

				for(int j=0; j<inputClauses.length; j++) {
					// Each clause keeps its own occurrence. A clause whose mapper yields null is
					// still passed to add.
					mbq.add(map.mapQuery(inputClauses[j].getQuery()), inputClauses[j].getOccur(), force);
				}
				return mbq;
			}
		};
		
		XMLPathQueryMapper phraseQueryMapperCE = new XMLPathQueryMapper() {
			public Query mapQuery(Query query, XMLPathQueryMap map) throws QueryParserException {
				PhraseQuery phraseQuery = (PhraseQuery)query;
				Term[] phraseQueryTerms = phraseQuery.getTerms();
				SpanQuery[] spanSubqueries;

				// An empty phrase maps to null.
				if (phraseQueryTerms==null || phraseQueryTerms.length==0) {
					return null;
				}

				spanSubqueries = new SpanQuery[phraseQueryTerms.length];
				for(int j=0; j<phraseQueryTerms.length; j++) {
					spanSubqueries[j] = new SpanTermQuery(phraseQueryTerms[j]);
				}
				// Terms must appear in phrase order, within the phrase's slop.
				return new MarkupLeafQuery(query, new SpanNearQuery(spanSubqueries, phraseQuery.getSlop(), true));
			}
		};

		XMLPathQueryMapper multiTermQueryMapperCE = new XMLPathQueryMapper() {
			@Override
			public Query mapQuery(Query query, XMLPathQueryMap map)
					throws QueryParserException {
				return new MarkupLeafQuery(query, new SpanMultiTermQuery((MultiTermQuery)query));
			}
		};

		XMLPathQueryMapper multiPhraseQueryMapperCE = new XMLPathQueryMapper() {
			@Override
			public Query mapQuery(Query query, XMLPathQueryMap map)
					throws QueryParserException {
				return new MarkupLeafQuery(query, new SpanMultiPhraseQuery((MultiPhraseQuery)query));
			}
		};
		
		XMLPathQueryMapper wildcardPhraseQueryMapperCE = new XMLPathQueryMapper() {
			@Override
			public Query mapQuery(Query query, XMLPathQueryMap map)
					throws QueryParserException {
				Query wrappedQuery = new WildcardPhraseQueryWrapper(query);
				// The wrapped query, not the original, is used both as the markup query and as the
				// input to the span query.
				return new MarkupLeafQuery(wrappedQuery, new SpanWildcardPhraseQuery(wrappedQuery));
			}
		};

		XMLPathQueryMapper negatedQueryMapperCE = new XMLPathQueryMapper() {
			public Query mapQuery(Query query, XMLPathQueryMap map) throws QueryParserException {
				Query innerQ = ((NegatedQuery)query).getQuery();
				MarkupBooleanQuery mbq;
	
				mbq = new MarkupAndQuery();

				// A negation without an inner query maps to null, which the callers report as
				// unsupported.
				if (innerQ!=null) {
					mbq.add(map.mapQuery(innerQ), BooleanClause.Occur.MUST_NOT, true);
					return mbq;
				} else {
					return null;
				}
			}
		};

		XMLPathQueryMapper booleanQueryMapperCE = new XMLPathQueryMapper() {
			public Query mapQuery(Query query, XMLPathQueryMap map) throws QueryParserException {
				BooleanClause[] inputClauses = ((BooleanQuery)query).getClauses();
				MarkupBooleanQuery mbq = null;
				boolean hasMust = false;
				boolean hasShould = false;
				boolean force = false;

				if (inputClauses==null || inputClauses.length==0) {
					return null;
				}

				for(BooleanClause clause : inputClauses) {
					if (clause.getOccur()==BooleanClause.Occur.MUST) {
						hasMust = true;
					} else if (clause.getOccur()==BooleanClause.Occur.SHOULD) {
						hasShould = true;
					}
				}

				if (hasMust) {
					if (!hasShould) {
						mbq = new MarkupAndQuery();
					} else {
						mbq = new MarkupOrQuery();
						force = true;
					}
				} else {
					mbq = new MarkupOrQuery();
				}

				for(int j=0; j<inputClauses.length; j++) {
					mbq.add(map.mapQuery(inputClauses[j].getQuery()), inputClauses[j].getOccur(), force);
				}
				return mbq;
			}
		};

		// add mappers to stringComparisonMap

		stringComparisonMap.clear();
		// String comparisons support only term, boolean, multi-term and multi-phrase queries.
		// Phrase, prefix, range, wildcard-phrase and negated queries are supported only through
		// the contains/excludes map.
		stringComparisonMap.mapQueryClass(TermQuery.class, termQueryMapper);
		stringComparisonMap.mapQueryClass(BooleanQuery.class, booleanQueryMapperSC);
		stringComparisonMap.mapQueryClass(MultiTermQuery.class, multiTermQueryMapperSC);
		stringComparisonMap.mapQueryClass(MultiPhraseQuery.class, multiPhraseQueryMapperSC); 

		// add mappers to containsExcludesMap

		containsExcludesMap.clear();
		containsExcludesMap.mapQueryClass(TermQuery.class, termQueryMapper);
		containsExcludesMap.mapQueryClass(BooleanQuery.class, booleanQueryMapperCE);
		containsExcludesMap.mapQueryClass(NegatedQuery.class, negatedQueryMapperCE);
		containsExcludesMap.mapQueryClass(PhraseQuery.class, phraseQueryMapperCE);
		containsExcludesMap.mapQueryClass(MultiTermQuery.class, multiTermQueryMapperCE);
		// PrefixQuery and TermRangeQuery are registered explicitly, in addition to MultiTermQuery,
		// with the same mapper.
		containsExcludesMap.mapQueryClass(PrefixQuery.class, multiTermQueryMapperCE);		
		containsExcludesMap.mapQueryClass(TermRangeQuery.class, multiTermQueryMapperCE);		
		containsExcludesMap.mapQueryClass(MultiPhraseQuery.class, multiPhraseQueryMapperCE);
		containsExcludesMap.mapQueryClass(WildcardPhraseQuery.class, wildcardPhraseQueryMapperCE);
	}

}
