/*
 * Turns a query written in a subset of XPath into a Lucene Query in two stages. First, a
 * hand-written lexer and recursive-descent parser build a tree of XMLPathQuery nodes; then
 * XMLPathToMarkup.convertToMarkup turns that tree into the result. The lexer feeds the parser
 * through a small token queue. The parser grows the tree through a stack of tail nodes, which lets
 * each bracketed predicate hang a branch off the step it qualifies. Quoted text in contains,
 * excludes and comparisons is handed to a TextQueryParser from the configured factory. All lexer
 * and parser state lives in instance fields that reset() clears at the start of each parse, so one
 * instance handles one query at a time.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.ilel.markup.TextQueryParser;
import com.ibm.es.nuvo.ilel.markup.TextQueryParser.TextQueryParserFactory;
import com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery;
import com.ibm.es.nuvo.ilel.markup.xmlpath.XMLPathQuery.XPathQueryNodeDepth_t;
import com.ibm.es.nuvo.ilel.markup.xmlpath.XMLPathToMarkup.FieldNameEnum;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.search.query.ExtendedParseException;
import com.ibm.es.nuvo.search.query.LinguisticQueryParser;
import com.ibm.es.nuvo.search.query.ParsedQuery;
import com.ibm.es.nuvo.util.datetime.IndexableDate;
import com.ibm.es.nuvo.util.datetime.XSParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * XMLPathQueryParser
 * 
 * <p>
 * This query parser supports a subset of XPath, resembling boolean expressions
 * in XPath predicates.
 * Internally, this parser uses a tree-structured intermediate representation
 * it calls <i>XMLPathQuery</i>.
 * </p> 
 * 
 * <p>
 * QUERY SYNTAX:
 * </p>
 * 
 * <pre>
 *   query::= {namespaceDecl} pathSequence
 * 
 *   namespaceDecl::= 'declare' 'default' 'element' 'namespace' string_literal ';'
 *                  | 'declare' 'namespace' nc_identifier '=' string_literal ';'
 * 
 *   nc_qualified_name::= nc_identifier | nc_identifier ':' nc_identifier
 * 
 *   AttributeToken::= '@'
 *   ChildToken::= '/'
 *   DescendantToken::= '//'
 * 
 *   pathSequence::= stepExpr | pathSequence {ChildToken | DescendantToken} stepExpr
 * 
 *   stepExpr::= (nc_qualified_name | AttributeToken nc_qualified_name
 *                          | '.' | '*') pathPredicateList
 * 
 *   pathPredicateList::=  empty | pathPredicateList '[' predicateExpr ']'
 *                 
 *   predicateExpr::= ('(' predicateExpr ')' | expr)
 *                   | ('(' predicateExpr ')' | expr) ('and'|'or') predicateExpr
 *       
 *   expr::= pathSequence 
 *    | pathSequence {'=' | '!='} literal
 *    | pathSequence {'&lt;' | '&lt;=' | '&gt;' | '&gt;='} literal
 *    | pathSequence 'contains' '(' string_literal ')'
 *    | pathSequence 'excludes' '(' string_literal ')'
 * 
 * 
 *   string_literal is defined in w3c XQuery/Xpath specification
 *   literal::= string_literal | int_literal | decimal_literal | double_literal
 *            | xs_type '(' string_literal ')'
 * 
 *   int_literal is defined in w3c XQuery/Xpath specification
 *   decimal_literal ::= '+'  decimal_literal | '-' decimal_literal | decimal_literal   
 *   double_literal is defined in w3c XQuery/Xpath specification
 * 
 * </pre>
 * 
 * <p>
 * About XPath query rewrites:<br>
 * 
 * The following table documents some simple rewriting of XPath queries that
 * is performed before parsing.
 * 
 * <table border="1">
 * <th>Original XPath Query</th>
 * <th>Rewritten XPath Query</th>
 * 
 * <tr>
 * <td>/</td>
 * <td>/*</td>
 * </tr>
 * 
 * <tr>
 * <td>//</td>
 * <td>//*</td>
 * </tr>
 * 
 * <tr>
 * <td>/@</td>
 * <td>/@*</td>
 * </tr>
 * 
 * <tr>
 * <td>//@</td>
 * <td>//@*</td>
 * </tr>
 * 
 * </table>
 * 
 * 
 * </p>
 */
public class XMLPathQueryParser 
	{
    private static final boolean DEBUG = false;
    
	private LinguisticQueryParser.Options queryParserOptions;
	
	/**
	 * Creates a parser that uses the given factory to obtain the
	 * parser for the free text parts of the query.
	 */
	public XMLPathQueryParser(TextQueryParserFactory textQueryParserFactory ) throws ParseException {
		// A factory is required because every quoted free-text literal is parsed through it, so a
		// null factory is reported as a parse error here rather than later.
		if (textQueryParserFactory == null) {
			throw new ExtendedParseException(new Message("P0044E.XML_QUERY_EMPTY_INNER_EXPRESSION"));
		}
		this.textQueryParserFactory = textQueryParserFactory;
	}
	
	// pool of reusable parser objects
	private static XMLPathQueryParserPool pool = new XMLPathQueryParserPool(5);
	
	// request a XMLPathQueryParser object
	public static XMLPathQueryParser requestParser(){
		// Hands out an instance from the static pool shared by every caller; pair each call with
		// releaseParser, which gives it back to the same pool.
		return pool.requestItem();
	}
	
	//release a XMLPathQueryParser object
	public static void releaseParser( XMLPathQueryParser xqp ){
		pool.releaseItem(xqp);
	}
	
	/**
	 * Factory bound to one LinguisticQueryParser; each instance() call creates a fresh
	 * InnerXmlQueryParser sharing that parser, so all free-text literals of one XPath query use
	 * the same settings.
	 */
	private class TextQueryParserFactoryImp implements TextQueryParserFactory{
		
		/**
		 * The inner text query parser.
		 */
		LinguisticQueryParser innerParser = null;
		
		public TextQueryParserFactoryImp(LinguisticQueryParser innerParser){
			this.innerParser = innerParser;
		}

		@Override
		public TextQueryParser instance() {
			return new InnerXmlQueryParser(innerParser);
		}
	}
	
	/**
	 * Parser for the free text parts inside an XML query.
	 *
	 */
	private class InnerXmlQueryParser implements TextQueryParser{
    	
    	/**
    	 * The inner text query parser.
    	 */
    	LinguisticQueryParser innerParser = null;
		
		public InnerXmlQueryParser(LinguisticQueryParser innerParser){
			this.innerParser = innerParser;
		}

		/**
		 * @see TextQueryParser.parse(String queryString, 
	                String fieldName)
		 */
		@Override
		public Query parse(String queryString,
                String fieldName) throws ParseException {
			// A null literal yields a null query instead of an exception.
			if ( queryString == null ){
				return null;
			}
			// Options are cloned for XPath use and a new LinguisticQueryParser is built per call,
			// bound to the field name chosen by processFreeText (attribute value or tag content).
			LinguisticQueryParser.Options innerOptions = innerParser.getOptions().cloneForXPath();
			LinguisticQueryParser queryParser = new LinguisticQueryParser( innerOptions.getTokenizerPool(),
                    innerOptions.getSynonymIndexSearcher(),
                    innerOptions.getCollectionId(),
                    fieldName );
			queryParser.setIsXmlContext(true);
			// The query language still comes from the inner parser's own options, not from the
			// clone.
			ParsedQuery parsedQuery = queryParser.parseAndExtract( queryString, innerParser.getOptions().getQueryLanguage(),
					innerOptions.getQueryProperties() );
			
			Query q = parsedQuery.getQuery();
			// A BooleanQuery with exactly one clause is replaced by that clause's inner query;
			// with zero or several clauses the boolean wrapper is kept.
			if ( q instanceof BooleanQuery){
				BooleanQuery booleanQuery = (BooleanQuery)q;
				if ( booleanQuery.getClauses().length == 1){
					q = booleanQuery.getClauses()[0].getQuery();
				}
			}
			return q;
		}
    	
    }
	
	/**
	 * Parses with a freshly built parser whose factory wraps innerParser, so this instance's own
	 * parse state is left untouched.
	 */
	public Query parse(String clientQueryString, LinguisticQueryParser innerParser) throws ParseException{
		Query mq = null;
		try {
			XMLPathQueryParser parser = new XMLPathQueryParser( new TextQueryParserFactoryImp(innerParser) );
			mq = parser.parse(clientQueryString);
		}catch(ExtendedParseException e) {
			// Parse errors that already carry a message keep it; any other failure becomes P9006E
			// with the query string and the original exception as cause.
			throw e;
		}catch(Exception e) {
			Message msg = new Message("P9006E.XML_SEARCH_QUERY_CONVERSION_FAILS",clientQueryString);
	        ExtendedParseException ext = new ExtendedParseException(msg, e);
			throw ext;
		}
		return mq;
	}
	
	/**
	 * Replaces the free-text factory. An instance made with the no-argument constructor has none,
	 * and processFreeText needs one before parse(String) meets a quoted literal.
	 */
	public void setTextQueryInnerParser( LinguisticQueryParser innerParser ){
		this.textQueryParserFactory = new TextQueryParserFactoryImp(innerParser);
	}
	
	/**
	 * Runs both stages and maps every failure to a ParseException subtype. Extended parse errors
	 * pass through, and other ExtendedExceptions keep their message. Any other Exception becomes
	 * P9046E with its cause, and a StackOverflowError from deeply nested predicates or parentheses
	 * becomes P9047E.
	 */
	public Query parse(String clientQueryString) throws ParseException
		{
		queryParserOptions = null;
		queryString = clientQueryString;
		if ( clientQueryString == null )
			throw new ParseException( "The query cannot be processed because the query string is null." );
		
		try
			{

			//
			// Parse query string into an intermediate
			// representation of queries, i.e.
			// XMLPathQuery objects.
			//
	        XMLPathQuery xpq = parseToXPathQuery(clientQueryString);

	        //
	        // Convert from XPathTree data structure
	        // into a MarkupBooleanQueries tree datastructure.
	        //
        	return XMLPathToMarkup.convertToMarkup(xpq);
			}catch(ExtendedParseException e) {
				throw e;
			}catch(ExtendedException e1) {
				throw new ExtendedParseException(e1.getExtendedMessage());
			}catch(Exception e2) {
				ParseException pe = new ExtendedParseException(new Message("P9046E.CONVERTION_XML_QUERY_TO_LUCENE",clientQueryString));
				pe.initCause(e2);
	        	throw pe;
			}catch(StackOverflowError e3) {
				throw new ExtendedParseException(new Message("P9047E.QUERY_COMPLEXITY_EXCEEDED_XML_TO_LUCENE"));
			}
		}

	/**
	 * Order matters: reset clears state and installs the cleaned query, and the first getNextToken
	 * primes the current token. Namespace declarations must come before the path, and expect(End)
	 * rejects trailing input such as an unmatched ']'.
	 */
	private XMLPathQuery parseToXPathQuery(String clientQueryString) throws ExtendedException, ExtendedParseException {
        reset(cleanUpQueryString(clientQueryString));
        getNextToken();
        Parsenamespace();
        pathExpr();
        expect(Token.TokenType.End);
        // target is the last node added while the tail stack held one entry: the final step of the
        // top-level path, not a node inside a predicate. For 'a/b[c]' that is b.
        if (target != null){
            target.setTargetNode(true);
        }
        return root;
    }

	private String cleanUpQueryString(String clientQueryString) {
        String replacementQueryString = queryCleanupTable.get(clientQueryString);
        return replacementQueryString == null ? clientQueryString : replacementQueryString;
    }

	/**
	 * A path without a leading '/' or '//' is treated as if it began with '//', so 'title' matches
	 * title elements at any depth.
	 */
	private void pathExpr() throws ExtendedException, ExtendedParseException
		{
		if (!pathSep())
			depth = XPathQueryNodeDepth_t.DESCENDANT;
		relativePathExpr();
		}


	// returns true if path separator was found
	private boolean pathSep() throws ExtendedException
		{
		// Consumes one '/' or '//' and records it in depth for the next step; the lexer has
		// already merged '//' into a single Descendant token.
		if (accept(Token.TokenType.Child))
			{
			depth = XPathQueryNodeDepth_t.DIRECT_CHILD;
			return true;
			}
		else if (accept(Token.TokenType.Descendant))
			{
			depth = XPathQueryNodeDepth_t.DESCENDANT;
			return true;
			}
		else
			return false ;
		}


	/**
	 * Parses steps joined by separators, recursing once per step. After '//' a step is required,
	 * so 'a//' fails; after '/' a missing step is tolerated, so 'a/' parses like 'a'.
	 */
	private void relativePathExpr() throws ExtendedException, ExtendedParseException
		{
		// When entered with depth SAME, a leading separator is accepted only if it is '//'.
		if (depth == XPathQueryNodeDepth_t.SAME && pathSep())
			if (depth != XPathQueryNodeDepth_t.DESCENDANT)
				error();

		if (stepExpr())
			{
			if (pathSep())
				relativePathExpr();
            }
		else
			if (depth == XPathQueryNodeDepth_t.DESCENDANT)
				error();
		}


	// return true if added anything to path expression
	private boolean stepExpr() throws ExtendedException, ExtendedParseException
		{
		// Parses one step, appends its node to the path, then parses its predicates. A '.' step
		// adds no node, so its predicates attach to the current tail. Returns false when no name,
		// '*' or '.' follows, e.g. at a ']' or at the end of input.
		String name = null;

		if (accept(Token.TokenType.Self))
            name = ".";
        else 
            {
            boolean isAttribute = accept(Token.TokenType.Attribute) ;
            // '@*' is rejected here, while a plain '*' becomes a wildcard element step.
            if (accept(Token.TokenType.Wildcard)) {
                name = "*";
                if (isAttribute){
                	Message msg = new Message("P9001E.XML_QUERY_SYNTAX_UNSUPPORDED_WILD_CARD_IN_ATTRIBUTE");
                	msg.addArgument(queryString);
                    ExtendedException ee = new ExtendedException(msg);
                    throw ee;
                }
            }
            else if ((name = qName()) == null){
                return false ;
            }
            
            // Inside a predicate depth is SAME, which a step stores as DIRECT_CHILD, so '[b]'
            // tests a child b of the predicated node.
            XPathQueryNodeDepth_t d = depth;
            if (depth == XPathQueryNodeDepth_t.SAME)
                d = XPathQueryNodeDepth_t.DIRECT_CHILD;

            // With any namespace declared, names become 'uri:local' through Addnamespace. With
            // none, a prefix is dropped, so 'p:book' and 'book' match alike.
            if ( this.namespaceTable != null ) {
                // Convert unprefixed name to Full qualified name
            	name = Addnamespace(name, isAttribute);
            }
            else {
                // Remove name space prefix, keep local name only.
            	name = removeNamespacePrefix(name);
            }
            addToPath(new XMLPathQuery(name, d, isAttribute));
            }

		predicateList();
		return true ;
		}

	/**
	 * Each '[...]' is parsed with a duplicate of the current tail pushed, so nodes inside the
	 * predicate hang below the qualified step. Popping afterwards lets the main path continue from
	 * that step, as in 'a[b]/c'.
	 */
	private void predicateList() throws ExtendedException, ExtendedParseException
		{
		while (accept(Token.TokenType.OpenBracket))
			{
			checkNonWildcard(getTail());
			pushTail();
			predicateExpr();
			expect(Token.TokenType.CloseBracket);
			popTail();
			}
		}

	/**
	 * Parses one operand, parenthesised or plain, then an optional 'and' or 'or' followed
	 * recursively by the rest. The logical node takes the operand just added (the last child of
	 * the tail) and becomes the tail, so the right-hand predicate and any later operators nest
	 * under it. No precedence separates 'and' from 'or'.
	 */
	private void predicateExpr() throws ExtendedException, ExtendedParseException
		{
		pushTail() ;

		if (accept(Token.TokenType.OpenParen))
			{
			predicateExpr();
			expect(Token.TokenType.CloseParen);
			}
		else
			expr();

		XMLPathLogicalOp logicalNode = null;
	   
		if (accept(Token.TokenType.Or))
			logicalNode = new XMLPathLogicalOp(XMLPathLogicalOp.Op.Or);
		else if (accept(Token.TokenType.And))
			logicalNode = new XMLPathLogicalOp(XMLPathLogicalOp.Op.And);

		if (logicalNode != null)
			{
			logicalNode.wrap(getTail().getLastChild());
			setTail(logicalNode);
			predicateExpr();
			}
		popTail();
		}


	/**
	 * Parses a relative path and an optional test on its last step. The path context of that step
	 * decides which field free text is searched in, and whether a value comparison needs the extra
	 * node added below.
	 */
	private void expr() throws ExtendedException, ExtendedParseException {
	    pushTail();
	    if (stepExpr()) {
	        if (pathSep())
	            relativePathExpr();
	    }else {
	        error();
	    }
	    
	    boolean isAttribute = getTail().getPathContext().isAttribute();

		if (accept(Token.TokenType.Contains))
			containsExcludesHelper(Token.TokenType.Contains, isAttribute);
		else if (accept(Token.TokenType.Excludes))
			containsExcludesHelper(Token.TokenType.Excludes, isAttribute);
		else if (eqCompOp())
			{
			// For an element compared with a number or typed value, a pseudo-attribute node named
			// '<!--qibmts_tag_value_' + element name + '-->' is added as a direct child, and the
			// comparison hangs below it. So 'price=10' yields price, then that node, then Equal
			// 10.
			XMLPathLiteral literal = literal();
			if ( !isAttribute && literal.stringLiteral == null ) {
			    // '*' has no element name for the pseudo-attribute, so a wildcard step compared
			    // with a value is rejected.
			    checkNonWildcard(getTail().getPathContext());
			    String name = "<!--qibmts_tag_value_" + getTail().getPathContext().getName() + "-->";
			    XPathQueryNodeDepth_t d = XPathQueryNodeDepth_t.DIRECT_CHILD;
			    addToPath(new XMLPathQuery(name, d, true));
			    addToPath(new XMLPathComparison(compOp, literal));
			}else if ( !isAttribute && literal.stringLiteral != null ){
				// This corresponds to the expression tag = 'string_literal';
				// the string literal is parsed as free text on the tag content.
				Query query = processFreeText(literal.stringLiteral, false);
				addToPath(new XMLPathComparison(compOp, query));
            }else if ( isAttribute && literal.stringLiteral != null ) {
            	// An attribute compared with a quoted string is parsed as free text against the
            	// attribute-value field.
            	Query query = processFreeText(literal.stringLiteral, true);
            	addToPath(new XMLPathComparison(compOp, query));
            }
			else {
                // An attribute compared with a number or typed value keeps the raw literal.
                addToPath(new XMLPathComparison(compOp, literal));
            }
			}
	        else if (lgCompOp())
	            {
	            // Ordering operators accept no quoted string (X0033E). Otherwise the handling
	            // matches '=' above, including the pseudo-attribute node for elements.
	            XMLPathLiteral literal = literal();
				if ( literal.stringLiteral != null )
				{
					throw new ExtendedException(new Message("X0033E.XML"));
				}
	            if ( !isAttribute ){
	                checkNonWildcard(getTail().getPathContext());
	                String name = "<!--qibmts_tag_value_" + getTail().getPathContext().getName() + "-->";
	                XPathQueryNodeDepth_t d = XPathQueryNodeDepth_t.DIRECT_CHILD;
	                addToPath(new XMLPathQuery(name, d, true));
	                addToPath(new XMLPathComparison(compOp, literal));
	                }
	            else {
	                addToPath(new XMLPathComparison(compOp, literal));
	            }
	            }
	    // Restores the tail pushed on entry, so the path and test just parsed end this operand.
	    popTail();
		}

	
	/**
	 * Rejects a wildcard element where a predicate or a value comparison
	 * is applied to it.
	 * 
	 * @param node the node to check, may be null
	 */
	private void checkNonWildcard( XMLPathQuery node ) throws QueryParserException {
	    if ( node != null && node.getName() != null && node.getName().equals("*") ){
	        throw new QueryParserException(new Message("P0043E.XML_QUERY_PARSING_ELEMENT_CONTAINS_WILDCARD", pos, node.getName()));
	    }
	}
	
	/**
	 * Expects exactly '(' string ')' after the keyword. The string is read from previousToken
	 * because expect has already moved past it.
	 */
	private void containsExcludesHelper(Token.TokenType which, boolean isAttribute) throws ExtendedParseException, ExtendedException{
		expect(Token.TokenType.OpenParen);
		expect(Token.TokenType.StringLiteral);
		String theString = previousToken().stringValue;
		expect(Token.TokenType.CloseParen);
		// The free text becomes an XMLPathContains node below the current tail, and that node
		// becomes the tail.
		addToPath( new XMLPathContains(processFreeText(theString, isAttribute)));
		
		// For excludes, the contains node just added is wrapped in a Not node.
		if (which == Token.TokenType.Excludes){
            new XMLPathLogicalOp(XMLPathLogicalOp.Op.Not).wrap(getTail());
		}
	}

	/**
	 * Records the operator in compOp for expr to read after the literal; returns false and
	 * consumes nothing when neither '=' nor '!=' is next.
	 */
	private boolean eqCompOp() throws ExtendedException
		{
		if (accept(Token.TokenType.Equal))
			compOp = XMLPathComparison.Op.Equal;
		else if (accept(Token.TokenType.NotEqual))
			compOp = XMLPathComparison.Op.NotEqual;
		else
			return false ;

		return true ;
		}

	/**
	 * Same as eqCompOp for '<', '<=', '>' and '>='; the lexer has already merged the two-character
	 * forms.
	 */
	private boolean lgCompOp() throws ExtendedException
		{
		if (accept(Token.TokenType.Less))
			compOp = XMLPathComparison.Op.LessThan;
		else if (accept(Token.TokenType.LessEqual))
			compOp = XMLPathComparison.Op.LessThanOrEqual;
		else if (accept(Token.TokenType.Greater))
			compOp = XMLPathComparison.Op.GreaterThan;
		else if (accept(Token.TokenType.GreaterEqual))
			compOp = XMLPathComparison.Op.GreaterThanOrEqual;
		else
			return false ;

		return true ;
		}

	/**
	 * Reads a quoted string, an integer, a real, or a typed value written as name('text'), which
	 * XSParser.xsParse turns into an IndexableDate. Anything else raises a syntax error.
	 */
	private XMLPathLiteral literal() throws ExtendedException
		{
		if (accept(Token.TokenType.StringLiteral))
			return new XMLPathLiteral(previousToken().stringValue);

		if (accept(Token.TokenType.IntegerLiteral))
			return new XMLPathLiteral(Long.valueOf(previousToken().longValue));
		else if (accept(Token.TokenType.RealLiteral))
			return new XMLPathLiteral(Double.valueOf(previousToken().doubleValue));
		else if (accept(Token.TokenType.QName))
			{
			String xsPrefix = previousToken().stringValue;
			// Start offset of the prefix name, so a bad prefix is reported where it began rather
			// than after the parentheses.
			int currentPosition = pos- xsPrefix.length();
			if ( 
					accept(Token.TokenType.OpenParen) &&
					accept(Token.TokenType.StringLiteral) &&
					accept(Token.TokenType.CloseParen) 
				)
				{
				try
					{
					// Accepting '(', the string and ')' shifted the queue three times, leaving the
					// string literal in slot 0, two tokens back.
					String xsValue = lexerTokenQueue[0].stringValue;
					IndexableDate tmpDate = null;
					try {
						tmpDate = XSParser.xsParse( xsPrefix, xsValue);
					}catch(DateTimePrefixParseException e3)	{
						// An unknown type prefix is reported as an expected Date at the prefix's
						// start.
						error(Token.TokenType.Date, xsPrefix, currentPosition);
					}
					return new XMLPathLiteral(tmpDate);
					}catch(ExtendedException ee)	{
					throw ee;
					}
				}
			// A name not followed by exactly '(' string ')' is a syntax error.
			error();
			}
		else
			error();
		return null ;
		}

	/**
	 * Besides plain names, keyword tokens are accepted as names, so an element called 'and' or
	 * 'namespace' can still be a step. previousToken's stringValue holds the text as typed,
	 * because the lexer copies it into the keyword token.
	 */
	private String qName() throws ExtendedException
		{
		return (accept(Token.TokenType.QName) ||
		  		  accept(Token.TokenType.And) ||
		  		  accept(Token.TokenType.Or) ||
		  		  accept(Token.TokenType.Contains) ||
		  		  accept(Token.TokenType.Excludes) || 
		  		  accept(Token.TokenType.Declare) ||
		  		  accept(Token.TokenType.Default) ||
		  		  accept(Token.TokenType.namespace) ||
		  		  accept(Token.TokenType.Element)
		  		) ?
					previousToken().stringValue : null ;
		}


	/**
	 * Clears all parse and lexer state so the instance can parse a new query; pos 0 and an empty
	 * token queue make the next getNextToken read from the first character.
	 */
	private void reset(String clientQueryString)
		{
		queryString = clientQueryString;
		tailStack = new Stack<XMLPathQuery>();
		target = null;
		root = null;
		depth = XPathQueryNodeDepth_t.SAME;
		compOp = null;

		// initialize everything inside the lexer, prime it
		pos = 0;
		nextString = null;
		lexerTokenQueue[0] = null;
		lexerTokenQueue[1] = null;
		lexerTokenQueue[2] = null;
		lexerTokenQueue[3] = null;
		}

	/**
	 * Appends a node under the current tail and makes it the new tail. With no tail yet, the node
	 * becomes the first entry and the root. Returns the new tail.
	 */
	private XMLPathQuery addToPath(XMLPathQuery newChild) throws QueryParserException
		{
		if (getTail() == null)
			{
			setTail(newChild);
			if (root == null)
				{
				root = getTail();
				// A root written with a leading '/' is stored with depth SAME instead of
				// DIRECT_CHILD; '/a' gives root a with SAME, while '//a' keeps DESCENDANT.
				if (root.getDepth() == XPathQueryNodeDepth_t.DIRECT_CHILD)
					root.setDepth(XPathQueryNodeDepth_t.SAME);
				}
			}
		else
			{
			//
			// It is illegal to continue a path below
			// an attribute, e.g.
			// //@Id/title
			//
			if ( newChild.definesPathContext() ){
			    // Only nodes whose definesPathContext() is true are checked against the attribute
			    // rule.
			    XMLPathQuery currentPathContext = getTail().getPathContext(); 
			    if ( currentPathContext != null &&
			            currentPathContext.isAttribute() ){
			        throw new QueryParserException(new Message("P0042E.XML_QUERY_PARSING_WRONG_ELEMENT_LOCATION"));
			    }
			}
			getTail().addChild(newChild);
			setTail(newChild);
			}
		// target follows the tail only while the stack has one entry, i.e. on the top-level path
		// outside any predicate.
		if (tailStack.size() == 1)
			target = getTail();
		return getTail();
		}

	private XMLPathQuery getTail()
		{
		return tailStack.isEmpty() ? null : tailStack.peek();
		}

	/**
	 * Replaces the top entry, or pushes when empty, so the stack size changes only when the first
	 * node is added.
	 */
	private void setTail(XMLPathQuery xpq)
		{
		if (!tailStack.isEmpty())
			tailStack.pop();
		tailStack.push(xpq);
		}

	private XMLPathQuery popTail()
		{
		return tailStack.pop();
		}

	/**
	 * Pushes a duplicate of the tail: nested parsing moves the copy, while the entry below keeps
	 * the point to resume from. Also resets depth to SAME, so steps inside default to children.
	 * Fails when there is no tail yet, as in a query starting with '.[x]'.
	 */
	private void pushTail() throws QueryParserException
		{
		XMLPathQuery currentTail = getTail();
		if (currentTail == null)
			error();
		tailStack.push(currentTail);
		depth = XPathQueryNodeDepth_t.SAME;
		}
	
	
	/**
	 * Consumes the current token only when its type matches; otherwise the lexer stays where it
	 * is.
	 */
	private boolean accept(Token.TokenType tokenType) throws ExtendedException
		{
		if (currentToken().type == tokenType)
			{
			getNextToken();
			return true;
			}
		return false;
		}

	/**
	 * Like accept, but a mismatch throws through error with the expected and found token types.
	 */
	private boolean expect(Token.TokenType tokenType) throws ExtendedException
		{
		if (accept(tokenType))
			return true ;
		error(tokenType);
		return false ;
		}

	private void error() throws QueryParserException {
        error(Token.TokenType.Null);
    }

	/**
	 * Without an expected type only the position is reported. Otherwise the message also carries
	 * the query text and the current token's type and text.
	 */
	private void error(Token.TokenType expectedTT) throws QueryParserException{
        if (expectedTT==Token.TokenType.Null){	
            throw new QueryParserException(new Message("P0039E.XML_QUERY_PARSING_SYNTAX_ERROR", pos));
        }else{
            throw new QueryParserException(new Message("P0041E.XML_QUERY_PARSING_WRONG_TYPE_SYNTAX2", queryString, pos, 
            		expectedTT, 
            		currentToken().type,
            		currentToken().stringValue));
        }
	}


	/**
	 * Method signature used where context of error reaches back 
	 * into a previously parsed token.
	 * @param expectedTT
	 * @param found
	 * @param position
	 * @throws QueryParserException
	 */
	private void error(Token.TokenType expectedTT, String found, int position)
		throws QueryParserException
		{
        
		if (expectedTT==Token.TokenType.Null){	
			throw new QueryParserException(new Message("P0039E.XML_QUERY_PARSING_SYNTAX_ERROR", position));
        }else{
			throw new QueryParserException(new Message("P0040E.XML_QUERY_PARSING_WRONG_TYPE_SYNTAX1", queryString, position, 
					expectedTT, 
					found));
        }
	}

	/**
	 * Reads the next token into the current slot of lexerTokenQueue. Single characters are
	 * classified by lexerToken, with extra handling for numbers, two-character operators and
	 * quoted strings; anything else becomes a keyword or a name. After skipWhitespace, currentChar
	 * is the character at pos-1, which is why scans start from pos-1.
	 */
	private void getNextToken() throws ExtendedException {
        // A token put back by pushBackToken is delivered before any new input is read.
        if ( pushedBackToken() != null ){
            acceptPushedBackToken();
            return;
        }

        Token token ;
        skipWhitespace();
        // At end of input an End token is queued, and again on every later call.
        if (endOfInput){
            acceptToken(Token.endToken);
            return;
        }
        
        token = lexerToken(currentChar);
        Token.TokenType tt = token == null ? Token.TokenType.Null : token.type;
        // '.' either starts a number such as '.001' or is the self step.
        if (tt == Token.TokenType.Self) {
            // Handle "." or a leading "." of a number (e.g. ".001"):
            // check whether it starts a number.
            Token numberToken = tryNumberPattern();
            if ( numberToken != null ){
                acceptToken(numberToken);
                return;
            }
            // Not a number, so it is the self step.
            acceptToken(token);
            return;
        }
        else if (tt == Token.TokenType.Minus) {
            // Could be a number or the start of a qName
            Token numberToken = tryNumberPattern();
            if ( numberToken != null ){
                acceptToken(numberToken);
                return;
            }
            // A sign that does not start a number begins a name, so '-x' is read as one QName.
            consumeQName();
            return;
        }
        else if (tt == Token.TokenType.Plus) {
            // Could be a number or a qName
            Token numberToken = tryNumberPattern();
            if ( numberToken != null ){
                acceptToken(numberToken);
                return;
            }
            consumeQName();
            return;
        }
        else if (tt == Token.TokenType.Digit) {
            // Could only be a number with a leading digit!
            Token numberToken = tryNumberPattern();
            if ( numberToken != null ){
                acceptToken(numberToken);
                return;
            }
            throw new ExtendedException(new Message("X0036E.XML"));
        }
        else if (tt == Token.TokenType.Child){
            // more(1) peeks at pos without consuming. On a second '/' the pair becomes one
            // Descendant token, and pos skips the peeked character.
            if (more(1) && nextChar=='/') {
                acceptToken(Token.descendantToken);
                pos++;
                }
            else
                acceptToken(token);
            return;
            }
        else if (tt == Token.TokenType.Less || tt == Token.TokenType.Greater){
            // '<=' and '>=' are merged the same way; a lone '<' or '>' falls through and is
            // accepted below.
            if (more(1) && nextChar=='='){
                acceptToken(tt == Token.TokenType.Less ? Token.lessEqualToken : Token.greaterEqualToken);
                pos++;
                return ;
                }
            }
        else if (tt == Token.TokenType.NotEqual){
            // The NotEqual token stands for '!', which is valid only as part of '!='; a lone '!'
            // is a syntax error.
            if (more(1) && nextChar=='='){
                acceptToken(Token.notEqualToken);
                pos++;
                return ;
                }
                error();
            }
        else if (tt == Token.TokenType.DoubleQuote || tt == Token.TokenType.SingleQuote) {
            // Reads a quoted string up to the matching quote. A doubled quote stands for one, so
            // 'it''s' yields it's.
            char terminator = tt == Token.TokenType.DoubleQuote ? '"' : '\'';
            StringBuffer sb = new StringBuffer();
            boolean lastWasEscape = false;
            boolean isQuotedStrContainsWildCard = false;
            while (more(0)) {
                // Marks the literal as containing a wildcard if '*' or '?' appears anywhere in it.
                if (currentChar == '*' || currentChar == '?') {
                    isQuotedStrContainsWildCard = true;
                }
                lastWasEscape = false;
                if (currentChar == terminator) {
                    if (more(1) && nextChar == terminator) {
                        sb.append(terminator);
                        pos++;
                    }else {
                        // At the closing quote, placeholders around punctuation become spaces when
                        // the literal has a wildcard, and vanish otherwise. With P a listed
                        // punctuation mark, 'aPb*' becomes 'a P b*' while 'aPb' stays 'aPb'.
                        StringBuffer new_sb = new StringBuffer();
                        for (int i=0;i<sb.length();i++) {
                            char c_char = sb.charAt(i);
                            if (c_char == wildcardPunctuationPlaceHolder) {                                
                                if (isQuotedStrContainsWildCard) {
                                    new_sb.append(' ');
                                }                                
                            } else {                              
                                new_sb.append(c_char);
                            }                            
                        }
                        sb = new_sb;
                        acceptToken(new Token(sb));
                        return;
                    }
                }
                else {
                    // A backslash pulls in the next character and both are kept, so the escape
                    // reaches the free-text parser. An escaped quote does not end the string, and
                    // a '*' or '?' read this way is not seen by the wildcard test above.
                    if (currentChar == '\\') {
                        lastWasEscape = true;
                        more(0);
                    }
                    boolean isPunctuation = false;
                    // Characters listed in InyoConstants.specialCharacterListWithoutWildCard are
                    // bracketed by placeholders for the rewrite at the closing quote.
                    if (InyoConstants.specialCharacterListWithoutWildCard.contains(String.valueOf(currentChar))) {
                        isPunctuation = true;
                    }
                    if (isPunctuation) {
                        sb.append(wildcardPunctuationPlaceHolder);
                    }
                    if (lastWasEscape) {
                        sb.append('\\');
                        sb.append(currentChar);
                    }else {
                        sb.append(currentChar);
                    }
                    if (isPunctuation) {
                        sb.append(wildcardPunctuationPlaceHolder);
                    }
                }
            }
            // Input ended before the closing quote.
            error();
        }
        
        // Remaining single-character tokens, such as '@', '[' or '=', are accepted as they are.
        if (token != null)
        	{
            acceptToken(token);
            return;
            }
        int eos;
        // Tries each keyword in lexerMC against lower-cased input starting at pos-1, so 'AND' and
        // 'and' both match.
        for (int whichMC=0; whichMC<lexerMC.length; whichMC++){
            char[] mc = lexerMC[whichMC];
            int k;
            eos = (k=pos-1) + mc.length;
            if (eos <= queryString.length()) {
                for (int j=0; k<eos && Character.toLowerCase(queryString.charAt(k)) == mc[j++]; k++);
                // A keyword counts only if the whole word matched, at least one character follows,
                // and that character ends a QName. So 'order' and 'android' stay names, and a
                // keyword at the very end of the query is read as a name.
                if (k == eos && queryString.length()>eos && endsQName(eos)){
                    Token tok = lexerMCTokens[whichMC];
                    // The shared keyword token gets the text as typed, which qName uses when a
                    // keyword serves as a name.
                    tok.stringValue = queryString.substring(pos-1, eos);
                    pos = eos;
                    acceptToken(tok);
                    return;
                    }
                }
            }
        // Anything else is read as a QName.
        consumeQName();
    }

	/**
	 * Takes the name from pos-1 up to the first character that ends a QName, or to the end of
	 * input, and leaves pos on that boundary so the next call reads it. 'title]' yields QName
	 * 'title' with ']' next. Letters, ':', '-', '.', '+' and digits do not end a name, so
	 * 'p:my-tag.1' is one name.
	 */
	private void consumeQName() throws QueryParserException{
        int k = pos;
        String qname;
        for ( ; k <= queryString.length(); k++)
            {
            if (k == queryString.length() || endsQName(k)) { // If last character or next is boundary then this is the qname
                qname = queryString.substring(pos-1, k);
                if ( !validateQName(qname)){
                    throw new QueryParserException( new Message("P0053E.XML_QUERY_PARSING_WRONG_ELEMENT_NAME", queryString, pos, qname));
                }
                acceptToken(new Token(queryString.substring(pos-1, k)));
                pos = k;
                return;
                }
            }
    }

	/**
	 * Validates the QName after it is parsed. 
	 * @param qname
	 * @return	True if the qname parameter is valid.
	 */
	 private boolean validateQName(String qname) {       
	     return true;        
	 }
	 
	/**
	 * Groups are 1 sign, 2 integer digits, 3 fraction with its point, 4 exponent with its letter
	 * and sign, 5 exponent digits. Every group is optional, so tryNumberPattern also checks that
	 * group 2 or 3 matched.
	 */
	private static final Pattern[] numberPatterns =
	    {  
	    //   (<sign>)? (<number>)? ("." <digits>)? (("E"|"e")<exp>)?
	        Pattern.compile("([+-]?)(\\d+)?(\\.\\d+)?([Ee][+-]?(\\d+))?")
	    };

/**
 * Index of the next character to read; after more(0), currentChar is the character at pos-1.
 */
private int pos;

/**
 * Last character consumed by more(0).
 */
private char currentChar;

/**
 * Character at pos, peeked by more(1) without consuming it.
 */
private char nextChar;


/** Note: Used in more(), mainly in conjunction with tokenizing
 *  numerics.
 */
private String nextString;

/**
 * Set by more(0) when no character is left.
 */
private boolean endOfInput;
	    
	 /**
	  * Matches a number starting at pos-1 and, on success, moves pos to the end of the match. With
	  * no fraction or exponent it returns an integer token, so '-42' gives -42. Otherwise it
	  * returns a real token: integer part plus fraction, sign applied, then scaled by ten to the
	  * exponent. So '-1.5e2' gives 1 + 0.5 = 1.5, then -1.5, then -150.0.
	  */
	 private Token tryNumberPattern(){
	        Matcher m = numberPatterns[0].matcher(queryString);
	        m.region(pos-1, queryString.length());
	        if (!m.lookingAt())
	            return null;
	        // A bare sign or a lone '.' is not a number, so the caller can treat it as a name or
	        // the self step.
	        if (m.group(2) == null && m.group(3) == null){
	            return null; // could not look like a number
	        }
	        
	        // detect whether to generate a Long or a double-precision token:
	        // a double-precision number can be estimated from the group(3) and group(5)
	        boolean error = false;
	        try{
	            // Digits too long for a long raise NumberFormatException, which leaves pos
	            // unchanged and, through parse, ends as a P9046E conversion failure.
	            if ( m.group(3) == null && m.group(4) == null && m.group(5) == null){
	                // Definitely integral number, parse it as a long value:
	                long l = Long.parseLong(m.group(2));
	                if (m.group(1) != null && m.group(1).indexOf('-')>=0)
	                    l = 0L - l; // l *= -1
	                return new Token(l);
	            }
	            
	            // Could not be completely processed as integer, something's behind the separator: 
	            double d = 0; // sum of various elements
	            if ( m.group(2) != null )
	                d += Double.parseDouble(m.group(2));
	            if ( m.group(3) != null )
	                d += Double.parseDouble(m.group(3));
	            if (m.group(1) != null && m.group(1).indexOf('-')>=0)
	                d *= -1;
	            // The exponent is applied by repeated multiplication by ten, dividing instead when
	            // it is negative.
	            if (m.group(5) != null){
	                double dm = 1.0;
	                int e = Integer.parseInt(m.group(5));
	                for (int j = 0; j < e; j++)
	                    dm *= 10;
	                if (m.group(4) != null && m.group(4).indexOf('-')>=0)
	                    dm = 1.0 / dm;
	                d *= dm; 
	            }
	            return new Token(d);
	        }catch(NumberFormatException nfe){
	            error = true;
	            throw nfe;
	        }finally{
	            if (!error)
	                pos = m.end();
	        }
	    }

	/**
	 * Reads ahead, returning whether enough characters remain. With 0 it consumes one character
	 * into currentChar and advances pos, setting endOfInput when none is left. With 1 it peeks at
	 * pos into nextChar. A larger n copies n characters from pos into nextString.
	 */
	private boolean more(int ncSelector)
		{
		if (ncSelector<0)
			throw new IllegalArgumentException("Number of chars requested is " + ncSelector);

		int ncNeeded = ncSelector;
		if (ncSelector == 0){
			endOfInput = false;
			ncNeeded = 1;
		}

		boolean isMore = (pos+ncNeeded <= queryString.length());

		if (isMore){
			if (ncSelector == 0)
				currentChar = queryString.charAt(pos++);
			else if (ncSelector == 1)
				nextChar = queryString.charAt(pos);
			else
				nextString = queryString.substring(pos, pos+ncNeeded);
		}
		else if (ncSelector == 0)
			endOfInput = true;
		return isMore;
		}

	/**
	 * Stops with the first non-blank character in currentChar, or with endOfInput set.
	 */
	private void skipWhitespace(){
		while (more(0))
			if (!Character.isWhitespace(currentChar))
				break;
		}

	

	  /**
	   * Slot 0 is the token two back, slot 1 the previous token, slot 2 the current one, and slot
	   * 3 a pushed-back token waiting to be delivered again.
	   */
	  private Token[] lexerTokenQueue;
	  
	  {
	  lexerTokenQueue = new Token[4];
	  }
	  

	  /**
	   * One lexer token; its type says which of stringValue, longValue or doubleValue carries the
	   * value.
	   */
	  private static class Token {
	    
	    public static enum TokenType {
	      Attribute,
	      Child,
	      Descendant,
	      OpenParen,
	      CloseParen,
	      OpenBracket,
	      CloseBracket,
	      Equal,
	      NotEqual,
	      Less, LessEqual,
	      Greater, GreaterEqual,
	      Minus,
	      Plus,
	      SingleQuote,
	      DoubleQuote,
	      Self,
	      Wildcard,
	      QName,
	      StringLiteral,
	      And,
	      Or,
	      Contains,
	      Excludes,
	      White,
	      Digit, // part of a number
	      IntegerLiteral,
	      RealLiteral,
	      Null,
	      End,
	      Error, 
	      Declare,
	      Default,
	      namespace,
	      semicolon,
	      Element,
	      Date
	      }

	    public Token.TokenType type;
	    public String stringValue;
	    public long longValue;
	    public double doubleValue;

	    /**
	     * False for '-', '+', '.' and digits, so these may sit inside a name; characters with no
	     * token also continue a name.
	     */
	    public boolean endsQName = true;

	    @Override
	    public String toString() {
	      return "Token(" + type + ")";
	      }

	    /**
	     * Shared single-character and keyword tokens reused on every match; keyword tokens also
	     * carry the last matched text in stringValue.
	     */
	    public static Token
	      attributeToken = new Token(Token.TokenType.Attribute),
	      childToken = new Token(Token.TokenType.Child),
	      descendantToken = new Token(Token.TokenType.Descendant),
	      openParenToken = new Token(Token.TokenType.OpenParen),
	      closeParenToken = new Token(Token.TokenType.CloseParen),
	      openBracketToken = new Token(Token.TokenType.OpenBracket),
	      closeBracketToken = new Token(Token.TokenType.CloseBracket),
	      equalToken = new Token(Token.TokenType.Equal),
	      notEqualToken = new Token(Token.TokenType.NotEqual),
	      lessToken = new Token(Token.TokenType.Less),
	      lessEqualToken = new Token(Token.TokenType.LessEqual),
	      greaterToken = new Token(Token.TokenType.Greater),
	      greaterEqualToken = new Token(Token.TokenType.GreaterEqual),
	      minusToken = new Token(Token.TokenType.Minus, false),
	      plusToken = new Token(Token.TokenType.Plus, false),
	      singleQuoteToken = new Token(Token.TokenType.SingleQuote),
	      doubleQuoteToken = new Token(Token.TokenType.DoubleQuote),
	      wildcardToken = new Token(Token.TokenType.Wildcard),
	      selfToken = new Token(Token.TokenType.Self, false),  // does not end a qName; may start a number
	      andToken = new Token(Token.TokenType.And),
	      orToken = new Token(Token.TokenType.Or),
	      containsToken = new Token(Token.TokenType.Contains),
	      excludesToken = new Token(Token.TokenType.Excludes),
	      whiteToken = new Token(Token.TokenType.White),
	      digitToken = new Token(Token.TokenType.Digit, false),   // does not end a qName
	      integerToken = new Token(Token.TokenType.IntegerLiteral),
	      realToken = new Token(Token.TokenType.RealLiteral),
	      endToken = new Token(Token.TokenType.End),
	      errorToken = new Token(Token.TokenType.Error),
	      DeclareToken = new Token(Token.TokenType.Declare),
	      DefaultToken = new Token(Token.TokenType.Default),
	      namespaceToken = new Token(Token.TokenType.namespace),
	      semicolonToken = new Token(Token.TokenType.semicolon),
	      ElementToken = new Token(Token.TokenType.Element);

	    private Token(Token.TokenType tokenType) {
	      this(tokenType, true);
	      }

	     private Token(Token.TokenType tokenType, boolean endsQName) {
	      type = tokenType;
	      this.endsQName = endsQName;
	      }

	     /**
	      * The argument type picks the token type: a StringBuffer gives a string literal, a String
	      * gives a QName.
	      */
	     public Token(StringBuffer sb) {
	      type = Token.TokenType.StringLiteral;
	      stringValue = sb == null ? null : sb.toString();
	      }
	     
	     
	    public Token(String s) {
	      type = Token.TokenType.QName;
	      stringValue = s;
	      }
	    
	     public Token(long longValue) {
	      type = Token.TokenType.IntegerLiteral;
	      this.longValue = longValue;
	      }
	    
	    
	     public Token(double doubleValue) {
	      type = Token.TokenType.RealLiteral;
	      this.doubleValue = doubleValue;
	      }
	 }
	    
	  //Token Utilities

	  private static String lexerChars	
		                         = "/@.()[]<>=!-+'\"*;";
	  /**
	   * Must stay in the same order as lexerChars, since the token at index i serves the character
	   * at index i; index 9, '=', maps to equalToken.
	   */
	  private static Token[] lexerTokens = {
	    Token.childToken, Token.attributeToken, Token.selfToken,
	    Token.openParenToken, Token.closeParenToken,
	    Token.openBracketToken, Token.closeBracketToken,
	    Token.lessToken, Token.greaterToken,
	    Token.equalToken, Token.notEqualToken,
	    Token.minusToken, Token.plusToken,
	    Token.singleQuoteToken, Token.doubleQuoteToken,
	    Token.wildcardToken, Token.semicolonToken,
	    };

	  /**
	   * Whitespace and digits are classified first; any other character not in lexerChars gives
	   * null.
	   */
	  private Token lexerToken(char c){
	    if (Character.isWhitespace(c))
	      return Token.whiteToken;
	    if (Character.isDigit(c))
	      return Token.digitToken;
	    int ix = lexerChars.indexOf(c);
	    return ix < 0 ? null : lexerTokens[ix];
	    }


    /**
     * True only when the character at p has a token whose endsQName is set.
     */
    private boolean endsQName(int p){
      Token t = lexerToken(queryString.charAt(p));
      return t == null ? false : t.endsQName;
      }
  
     
    // Multi-character keywords recognized by the lexer,
    // matched case-insensitively.

    private static char[][] lexerMC = {
      {'a','n','d'}, {'o','r'},
      {'c','o','n','t','a','i','n','s'},
      {'e','x','c','l','u','d','e','s'} ,
      {'d','e','c','l','a','r','e'},
      {'d','e','f','a','u','l','t'},
      {'n','a','m','e','s','p','a','c','e'},
      {'e','l','e','m','e','n','t'}
      };

    /**
     * Parallel to lexerMC: the keyword at index i yields the token at index i.
     */
    private static Token[] lexerMCTokens = {
      Token.andToken, Token.orToken,
      Token.containsToken, Token.excludesToken ,
      Token.DeclareToken, Token.DefaultToken,
      Token.namespaceToken ,
      Token.ElementToken
      };

    
    /**
     * Shifts the queue one place left and clears the pushed-back slot.
     */
    private void acceptToken(Token t){
      lexerTokenQueue[0] = lexerTokenQueue[1];
      lexerTokenQueue[1] = lexerTokenQueue[2];
      lexerTokenQueue[2] = t;
      lexerTokenQueue[3] = null;
      }

	  // make current token become the pushed-back
      // and now previous token becomes current token!
      /** Pushedback token needs to be accepted separately!. */
	  private void pushBackToken() throws QueryParserException{
	    // Only one token can be pushed back at a time; a second push is a syntax error.
	    if (lexerTokenQueue[3] != null)
	      error();
	    lexerTokenQueue[3] = lexerTokenQueue[2];
	    lexerTokenQueue[2] = lexerTokenQueue[1];
	    lexerTokenQueue[1] = lexerTokenQueue[0];
	    lexerTokenQueue[0] = null ;
	    }

	  /**
	   * Moves the pushed-back token into the current slot, undoing pushBackToken's shift.
	   */
	  private void acceptPushedBackToken(){
	    lexerTokenQueue[0] = lexerTokenQueue[1];
	    lexerTokenQueue[1] = lexerTokenQueue[2];
	    lexerTokenQueue[2] = lexerTokenQueue[3];
	    lexerTokenQueue[3] = null;
	    }

	  private Token currentToken(){
		return lexerTokenQueue[2];
	    }

	  private Token previousToken(){
	    return lexerTokenQueue[1];
	    }

	  private Token pushedBackToken(){
	    return lexerTokenQueue[3];
	    }

	  private String queryString;

	  /**
	   * root is the first node of the tree and is what parseToXPathQuery returns; target is marked
	   * as the target node once parsing succeeds.
	   */
	  private XMLPathQuery      root, target;

	  /**
	   * The top entry is the node new nodes attach to; lower entries are resume points saved by
	   * pushTail.
	   */
	  private Stack<XMLPathQuery> tailStack;

	  /**
	   * Axis for the next step, set by pathSep and reset to SAME by pushTail.
	   */
	  private XPathQueryNodeDepth_t depth;

	  /**
	   * Set by eqCompOp or lgCompOp and read by expr when it builds the comparison node.
	   */
	  private XMLPathComparison.Op      compOp;

	  /**
	   * Whole-query rewrites applied before lexing, shared by all instances and filled in the
	   * static block below.
	   */
	  private static HashMap<String, String> queryCleanupTable = new HashMap<String, String>();

	  /**
	   * Leaves the free-text factory unset; main uses this constructor, and
	   * setTextQueryInnerParser must supply a factory before quoted literals can be parsed.
	   */
	  public XMLPathQueryParser() 
		{
		}


	  // Namespace prefixes declared in the current query
	  private HashMap<String, String> namespaceTable ;

	  /**
	   * Reads any number of leading declarations into namespaceTable, which stays null when there
	   * are none. 'declare default element namespace V;' stores V under a reserved key, and the
	   * other form goes to Explicitnamespace. Errors are thrown, so the method returns only true.
	   */
	  private 	boolean Parsenamespace() throws ExtendedException {
		  String namespaceValue = null;
		  namespaceTable = null;
		    while (accept(Token.TokenType.Declare))
			    	{
			    	if (!accept(Token.TokenType.Default))
			    		{
			    		Explicitnamespace();
			    		}
			    	else
			    	{
			        	if (!accept(Token.TokenType.Element)) {
				      		   error(Token.TokenType.Element);
			        	}
			        	
			      	    if (!accept(Token.TokenType.namespace)) {
			        	     error(Token.TokenType.namespace);
			      	    }

			      	    // The value is taken from whatever token is current, without checking its
			      	    // type; a token without a string value, such as a number, gives the empty
			      	    // string.
			      	    namespaceValue = currentToken().stringValue;

			        	if (namespaceValue==null){
				             namespaceValue = "";
			        	}
			      	   if (namespaceTable==null){
 			             namespaceTable = new HashMap<String, String>();
			      	   }
			      	   
			      	   // A second default declaration in the same query raises P0058E.
			      	   if (namespaceTable.get("<!--qibmts_default_namespace-->") != null ) {
			      		 ExtendedException te = new ExtendedException(new Message("P0058E.DUPLICATE_NAME_SPACE_PREFIX_DECLARATION", 
			      				 queryString, 
			      				 pos));
			      		 throw te;
			      	   }
			      	   else {
			      		 namespaceTable.put("<!--qibmts_default_namespace-->", namespaceValue);
			      	   }
			      	   
			        	// skip the namespace value token

			        	getNextToken();  
			        	
			      	   if (!accept(Token.TokenType.semicolon)) {
				      		   error( Token.TokenType.semicolon);
				      	   }
			       	}
			    	}
		 	    return true;
	  }


	  /**
	   * Parses 'namespace prefix = value ;' after 'declare' and maps the prefix to the value; a
	   * prefix declared twice raises P0057E.
	   */
	  private 	boolean Explicitnamespace() throws ExtendedException {
		  
		    String namespaceValue = null;
		    String namespaceQname = null;
		    
		    if (!accept(Token.TokenType.namespace)) {
		        error(Token.TokenType.namespace);
		  	}
		    
		    // The prefix text is read before accept, because accept moves it into the previous
		    // slot.
		    namespaceQname = currentToken().stringValue;
		    
		    if (!accept(Token.TokenType.QName)) {
	     		   error(Token.TokenType.QName);
	      	}
		    
		    if (!accept(Token.TokenType.Equal)) {			      		   
		    	error(Token.TokenType.Equal);
		    }

			// As with the default form, the value token's type is not checked and a missing string
			// value becomes empty.
			namespaceValue = currentToken().stringValue;

			if (namespaceValue==null){
		    	namespaceValue = "";
			}
			          
			if (namespaceTable==null){
			    namespaceTable = new HashMap<String, String>();
			}
			          
			if (namespaceTable.get(namespaceQname)!=null){
			   Message m = new Message("P0057E.DUPLICATE_NAME_SPACE_PREFIX_DECLARATION", queryString, pos, namespaceQname); 
			   throw new ExtendedException(m);
			}
			else{
			    namespaceTable.put(namespaceQname, namespaceValue);
		    }

			// skip the namespace value token
			getNextToken();   
	         	         
	        if (!accept(Token.TokenType.semicolon)) {
		       error(Token.TokenType.semicolon);      			       
		    }
	        return true;       
	   }


	  /**
	   * Returns the name as 'uri:local'. Given declare namespace p="u"; the step p:book becomes
	   * 'u:book', and an unknown prefix raises P0054E. An unprefixed element gets the default
	   * namespace, or an empty one as in ':book'. An unprefixed attribute always gets the empty
	   * one, and '*' is returned unchanged.
	   */
	  private String Addnamespace(String originalName, boolean isAttribute) throws ExtendedException
	  {
	         String unprefixedName = originalName;
	         String Prefix = null;
	         String LocalName = null;
	         String namespaceValue = null;
	         if (unprefixedName!=null){
	            //localName 
	            int lastColonIndex = unprefixedName.lastIndexOf(':');
	            // Only the last colon splits prefix from local name, so 'a:b:c' has prefix 'a:b'.
	            if (lastColonIndex>=0){
	               LocalName = unprefixedName.substring(lastColonIndex+1);
	               Prefix = unprefixedName.substring(0, lastColonIndex);
	               namespaceValue = LookupNamespace(Prefix);
	               if(namespaceValue==null){
	                  Message m = new Message("P0054E.NOT_VALID_NAMESPACE_ERROR", queryString, pos, LocalName, Prefix); 
	                  throw new ExtendedException(m);
	               }else
	                  return namespaceValue.concat(":").concat(LocalName);
	            }

	            if (lastColonIndex<0 && (unprefixedName == "*")){
	               return unprefixedName;
	            }
	            
	            if (lastColonIndex<0 && !isAttribute){
	               LocalName = unprefixedName;
	               namespaceValue = LookupNamespace("<!--qibmts_default_namespace-->");
	               if (namespaceValue==null){
	                  return ":".concat(LocalName);
	               } else {
	                  return namespaceValue.concat(":").concat(LocalName);
	               }
	            }
	            
	            if (lastColonIndex<0 && isAttribute ){
	                return ":".concat(unprefixedName);
	            }
	         }
	         return unprefixedName;
	  }

	  /**
	   * Expects namespaceTable to be non-null; stepExpr calls Addnamespace only when it is.
	   */
	  private String LookupNamespace(String QName){
	         return namespaceTable.get(QName);
	  }
	  
	  // Remove name space prefix, keep local name only.
	  private String removeNamespacePrefix(String originalName ){
	       // 'p:book' becomes 'book'; a name without a colon is returned as is.
	       String unprefixedName = originalName;
	       if ( unprefixedName != null ){
	          //localName 
	          int lastColonIndex = unprefixedName.lastIndexOf(':');
	          if ( lastColonIndex >= 0 ){
	             unprefixedName = unprefixedName.substring(lastColonIndex+1);
	          }
	       }
	       return unprefixedName;
	  }

	  /**
	   * Each line's output (tree, markup or exception trace) is gathered in one buffer and printed
	   * before the next line is read, so one failing query does not stop the run.
	   */
	  public static void main( String[] args )
	  {
		  // Parser usage: first argument is file with 
		  // list of line-separated queries, output
		  // goes to the console.  Empty & #-prefixed
		  // lines are ignored; the rest are directly 
		  // processed using the XMLPathQueryParser.
		  try {
		    // The no-argument constructor sets no free-text factory here.
		    XMLPathQueryParser p = new XMLPathQueryParser();
		    InputStreamReader fr = new InputStreamReader(new FileInputStream(args[0]),"UTF-8");
		    BufferedReader br = new BufferedReader(fr);
		    for ( String line = br.readLine(); line != null; line = br.readLine()){
		        line = line.trim();
		        if (line.length() == 0 || line.startsWith("#"))
		            continue;
		        StringBuffer sb = new StringBuffer("For input string:\n");
		        sb.append(line).append("\nParser returns:\n");
		       
		        try{
		          XMLPathQuery xpq = p.parseToXPathQuery(line);
		          if ( xpq != null ){
		            xpq.toPrettyString(sb,1);
		            }
		          else
		            sb.append("NULL!\n");
		            
		           // The tree is converted even when parseToXPathQuery returned null, and that
		           // conversion's outcome is printed too.
		           MarkupBooleanQuery mbq = XMLPathToMarkup.convertToMarkup(xpq);
		            sb.append(" and conversion to markup yields:\n").append(mbq.toString()).append("\n\n\n\n\n");
		        }catch(NullPointerException npe){
		              sb.append("  NPE:\n");
		              ByteArrayOutputStream baos = new ByteArrayOutputStream();
		              PrintStream ps = new PrintStream( baos, false, "UTF-8" );
		              npe.printStackTrace(ps);
		              ps.flush(); ps.close();
		              sb.append(baos.toString("UTF-8")).append("\n");
		        }catch(RuntimeException re){
		              sb.append("  RE:\n");
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            PrintStream ps = new PrintStream( baos, false, "UTF-8" );
	            re.printStackTrace(ps);
		              ps.flush(); ps.close();
		              sb.append(baos.toString("UTF-8")).append("\n");
		        }
		        catch(QueryParserException qpe)
		          {
	              sb.append("  Parse Exception:\n");
	              sb.append(qpe.getLocalizedMessage()).append("\n");
			      ByteArrayOutputStream baos = new ByteArrayOutputStream();
			      PrintStream ps = new PrintStream( baos, false, "UTF-8" );
			      qpe.printStackTrace(ps);
		          	ps.flush(); ps.close();
		          	sb.append(baos.toString("UTF-8")).append("\n");
		          }
		          System.out.println(sb.toString());
		          }
		       } catch( Exception e ) {
		           e.printStackTrace();
		       }
		  }
	  
	  /**
	   * Process freetext input and try to produce an inner query for use
	   * with a fragment within a XPath query expression.
	   * @param freeText
	   * @param isAttribute indicates whether the field to be queried is an attribute
	   * @return the query produced by the inner text query parser
	   * @throws QueryParserException
	   * @throws ExtendedParseException
	   */
	  private Query processFreeText(String freeText, boolean isAttribute ) throws QueryParserException, ExtendedParseException{
			
			// A new TextQueryParser is requested from the factory for every literal.
			textQueryParser = textQueryParserFactory.instance();
			// Attribute tests search the attribute-value field and element tests the tag-content
			// field, with both names supplied by XMLPathToMarkup.
			String fieldName = isAttribute ? XMLPathToMarkup.getFieldName(FieldNameEnum.AttributeValueFieldName) : XMLPathToMarkup.getFieldName(FieldNameEnum.TagContentFieldName);
			try{
				return textQueryParser.parse( freeText, fieldName );
			}catch(ExtendedParseException e) {
				throw e;
			}catch ( ParseException e ){
				// Other ParseExceptions become P0038E naming the free text.
				throw new QueryParserException( new Message("P0038E.INNER_XML_QUERY_PARSING_FAILED", freeText));
			}
			
		}
	
	  private TextQueryParser textQueryParser = null;
	  
	  private TextQueryParserFactory textQueryParserFactory = null;

    /**
     * Marker placed around punctuation inside quoted strings while lexing; the closing quote turns
     * each one into a space or drops it.
     */
    private static char wildcardPunctuationPlaceHolder = (char)0X2 ;
	  
	private static final String copyright = "Examplesoft Confidential OCO Source Materials "
			+ "\u00a9 Copyright Examplesoft Inc. 2006, 2012.   US Government Users Restricted Rights "
			+ "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract "
			+ "with Examplesoft Inc.";

	static {
        /* Rewrite bare path separators into wildcard queries,
         * e.g. "/" becomes "/*" and "//@" becomes "//@*".
         */
        queryCleanupTable.put("/",  "/*");
        queryCleanupTable.put("//", "//*");
        queryCleanupTable.put("/@", "/@*");
        queryCleanupTable.put("//@","//@*");
    }

	
	/**
	 * Hook whose isLemmaQuery answers false unless a subclass overrides it.
	 */
	public static class LemmaFilter {

		/**
		 * Verify whether the query is a lemma query.
		 * 
		 * Subclasses may override this; the default returns false.
		 */
		protected boolean isLemmaQuery(Query query) {
			return false;
		}
	}

	/**
	 * Set the implementation of LemmaFilter.
	 * 
	 * @param newLemmaFilter
	 *            implementation of LemmaFilter
	 */
	public static void setLemmaFilter(LemmaFilter newLemmaFilter) {
		// Forwards to a static setter in XMLPathToMarkup, so the filter applies to every parser
		// instance at once.
		XMLPathToMarkup.setLemmaFilter(newLemmaFilter);
	}

	}
