/*
 * Parses SQL text into a tree of ParseNode objects by recursive descent over a CharClassifier
 * token stream. It backtracks by saving the tokenizer's position before each attempt and putting
 * it back when the attempt fails. Every parse and match method reports success as a boolean and
 * leaves its result in currentNode, so a caller must read currentNode right after the call, before
 * trying anything else. The flags value chooses the depth: 0 keeps the whole text as one node,
 * exactly 1 gives a flat run of tokens, and any other value parses a statement list whose
 * statement kinds and clauses are switched on by single bits. Brace escapes are parsed only with
 * bit 0x2, and each kind is kept as structure, blanked or copied as text by the level the
 * EscapeTranslator returns. INSERT, UPDATE and FOR clauses report parts to the handler, and with
 * bit 0x10 FROM tables are collected in pendingList.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;
import java.sql.SQLException;

final class SqlParser
{
  private static String footprint = "$Revision$";
  protected BaseExceptions exceptions;
  /**
   * Receives parts of INSERT and UPDATE statements (the prefix, column, values and SET-list nodes)
   * and the settings from FOR UPDATE and FOR READ ONLY; it is assigned only through setContext.
   */
  protected QueryStatement handler;
  /**
   * Rebuilt by every parse call; its public position field is the backtracking mark that the
   * methods below save before an attempt and restore after a failure.
   */
  CharClassifier tokenizer;
  /**
   * Result register shared by every parse and match method: each one clears or overwrites it and
   * leaves its node here on success, so a value read from it is only valid until the next parse or
   * match call.
   */
  private ParseNode currentNode;
  ParseNode lastNode;
  /**
   * With bit 0x10, holds one two-element array per recorded table factor, the name node and then
   * the alias node or null; join attempts that fail shrink it back with setSize to the size noted
   * before they started.
   */
  GrowableArray pendingList;
  /**
   * True while a join or an outer-join escape is being tried; it makes isJoinKeyword answer false,
   * so every table factor inside a join is recorded in pendingList even when a join word follows
   * it.
   */
  boolean inLookahead;
  /**
   * Bits as the tests below use them: 0x1 splits out type-8 tokens, 0x2 enables brace escapes, 0x4
   * enables SELECT, INSERT, UPDATE and DELETE, 0x8 enables structured search conditions and
   * reserves AND, OR and IS, and 0x10 enables join parsing, table collection and reserves CROSS,
   * NATURAL, INNER and USING. parseTopLevel instead compares the whole value with 0 and 1.
   */
  private int flags;
  /**
   * When true, INSERT is accepted without INTO; nothing else reads it.
   */
  private boolean permissive;
  /**
   * Supplies the translation level for each escape type and whether untranslated escapes are
   * allowed; when null, every escape gets level 0 and unknown escapes are refused.
   */
  private EscapeTranslator dialect;
  /**
   * Cleared at the start of each parse and set only when a CALL written without braces was
   * recognized.
   */
  public boolean escapedCall;
  /**
   * Scratch text shared by parseUntilAny and parseCaseBody; each empties it before use, so the two
   * must not be active at the same time.
   */
  private StringBuilder buffer = new StringBuilder();
  /**
   * Token types at which parseArithmetic stops gathering raw text: the types matched by
   * parseStarToken, parseOdbcOpen, parseOpenParen and parseComma, so those tokens become nodes of
   * their own.
   */
  private static int[] statementStopTypes = { 8, 10, 11, 1 };
  /**
   * Types that end a raw text run inside an escape body: the type-8 token and the types
   * parseOdbcOpen and parseOdbcClose match, so nested escapes and the closing delimiter are
   * handled apart from the text.
   */
  private static int[] escapeStopTypes = { 8, 10, 12 };
  /**
   * Values of the synthetic delimiter nodes parseBareCall and finishBareCall add, so an unbraced
   * call gets the same shape as a braced call escape.
   */
  private static String openBrace = "{";
  private static String closeBrace = "}";
  /**
   * Stop lists for matchWordList: an Integer entry is a token type and a String entry a word
   * compared ignoring case. Stops are only peeked, so each predicate parser can then read the stop
   * as its own keyword.
   */
  private static Object[] isStop = { "is" };
  /**
   * Types 3 and 7 are the ones parseSignedNumber accepts, which the typed predicate needs right
   * after its left side.
   */
  private static Object[] operatorStop = { new Integer(3), new Integer(7) };
  /**
   * Type 13 is the type parseCloseParen matches, so a run using this list ends before a closing
   * parenthesis.
   */
  private static Object[] closeParenStop = { new Integer(13) };
  private static Object[] betweenStop = { "not", "between" };
  private static Object[] andStop = { "and" };
  private static Object[] inStop = { "in", "not" };
  /**
   * An IN list item runs up to a comma (type 1, as parseComma matches) or a closing parenthesis.
   */
  private static Object[] listItemStop = { new Integer(1), new Integer(13) };
  private static Object[] likeStop = { "like", "not" };
  private static Object[] escapeStop = { "escape", new Integer(13) };
  
  /**
   * Defaults to flags 1: parseTopLevel treats this as a flat token run, type-8 tokens are split
   * out because bit 0x1 is set, and brace escapes are not parsed since bit 0x2 is clear.
   */
  public SqlParser()
  {
    this.dialect = null;
    this.flags = 1;
    this.permissive = false;
    this.escapedCall = false;
  }
  
  public SqlParser(EscapeTranslator dialect, int flags)
  {
    this.dialect = dialect;
    this.flags = flags;
    this.permissive = false;
    this.escapedCall = false;
  }
  
  /**
   * permissive changes only INSERT parsing; the other constructors leave it false.
   */
  public SqlParser(EscapeTranslator dialect, int flags, boolean permissive)
  {
    this.dialect = dialect;
    this.flags = flags;
    this.permissive = permissive;
    this.escapedCall = false;
  }
  
  /**
   * Call this before parse whenever INSERT, UPDATE or FOR clauses can be parsed, because parts of
   * those paths call the handler without checking it for null.
   */
  void setContext(QueryStatement handler, BaseExceptions exceptions)
  {
    this.handler = handler;
    this.exceptions = exceptions;
  }
  
  public ParseNode parse(String sql, char escapeChar)
    throws SQLException
  {
    // The tokenizer is initialized with a single quote as the quote character and the caller's
    // escape character; parseStart then skips any leading type-17 or type-2 tokens.
    this.escapedCall = false;
    this.tokenizer = new CharClassifier();
    this.tokenizer.initialize(sql, '\'', escapeChar);
    parseStart();
    ParseNode result;
    // When parseTopLevel reports no match the caller still gets a node: a single 1016 node holding
    // the whole unparsed text.
    if (parseTopLevel()) {
      result = this.currentNode;
    } else {
      result = new ParseNode(1016, sql);
    }
    return result;
  }
  
  private void parseStart()
    throws SQLException
  {
    // consumeToken moves past leading type-17 and type-2 tokens; the nodes it builds for them are
    // dropped because currentNode is cleared right after.
    consumeToken();
    this.currentNode = null;
  }
  
  private boolean parseTopLevel()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    ParseNode root = new ParseNode(1001);
    // flags is compared as a whole here, not bit by bit: 0 wraps the tokenizer's full text without
    // tokenizing, exactly 1 gives one flat token run, and any other value, e.g. 5 with bits 0x1
    // and 0x4, goes to the statement list.
    if (this.flags == 0)
    {
      ParseNode statement = new ParseNode(1006);
      statement.addChild(new ParseNode(1016, this.tokenizer.getText()));
      root.addChild(statement);
      this.currentNode = root;
      matched = true;
    }
    else if (this.flags == 1)
    {
      if (parseParenthesized())
      {
        root.addChild(this.currentNode);
        this.currentNode = root;
        matched = true;
      }
    }
    else
    {
      parseStatementList();
      root.addChild(this.currentNode);
      this.currentNode = root;
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseStatement()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // Alternatives are tried left to right from the same position, because each failing one puts
    // the tokenizer back; the keyword forms come first, then the unbraced call, and
    // parseParenthesized comes last since it returns true for any input and would hide everything
    // after it.
    if ((parseSelectStatement()) || (parseInsertStatement()) || (parseUpdateStatement()) || (parseCreateTable()) || (parseDeleteStatement()) || (parseBareCall()) || (parseParenthesized()))
    {
      // Whichever alternative matched is wrapped in a 1002 node, so every statement in the list
      // has the same outer type.
      ParseNode node = new ParseNode(1002);
      node.addChild(this.currentNode);
      this.currentNode = node;
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private void parseStatementList()
    throws SQLException
  {
    boolean finished = false;
    this.currentNode = null;
    ParseNode first = null;
    boolean more = true;
    while (more)
    {
      // Each statement is linked as a sibling of the first one; after it parseTerminator and then
      // the end marker are checked, and the loop ends only when parseEndMarker succeeds.
      if (parseStatement())
      {
        if (first == null) {
          first = this.currentNode;
        } else {
          first.addSibling(this.currentNode);
        }
        if (parseTerminator())
        {
          first.addSibling(this.currentNode);
          if (parseEndMarker())
          {
            first.addSibling(this.currentNode);
            finished = true;
            more = false;
          }
        }
        continue;
      }
      // Reached only when no statement matched at this position; trying the end marker lets an
      // input with nothing left finish the list.
      if (parseEndMarker())
      {
        finished = true;
        more = false;
      }
    }
    if (finished) {
      this.currentNode = first;
    } else {
      this.currentNode = null;
    }
  }
  
  private boolean parseTerminator()
    throws SQLException
  {
    this.currentNode = null;
    // A type-15 token after a statement is wrapped in a 1015 node; when there is none, currentNode
    // stays null, and the method reports success either way.
    if (parseDoubleQuoted())
    {
      ParseNode node = new ParseNode(1015);
      node.addChild(this.currentNode);
      this.currentNode = node;
    }
    return true;
  }
  
  private boolean parseCreateTable()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // CREATE TABLE is matched as one node with TABLE as its child; the rest of the statement is a
    // token run with reserved words allowed, so words such as DEFAULT inside it do not end the
    // run.
    if (matchCreateTable())
    {
      ParseNode node = new ParseNode(1039);
      node.addChild(this.currentNode);
      if (parseTokens(true, true, null))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseSelectStatement()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (parseQuerySpecification())
    {
      ParseNode node = new ParseNode(1003);
      node.addChild(this.currentNode);
      // parseOrderByClause always succeeds, so the FOR clause is tried after any ORDER BY; success
      // comes from a matched FOR clause or from parseWithClause, which also succeeds when there is
      // no WITH, so a well-formed query specification alone is enough.
      if (parseOrderByClause())
      {
        node.addChild(this.currentNode);
        if (parseForClause())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
      if (parseWithClause())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseQuerySpecification()
    throws SQLException
  {
    // SELECT is parsed only with bit 0x4, or with bit 0x2 when the outer-join escape gets level 2;
    // e.g. flags 0x12 qualifies without 0x4, because translationFor returns 2 for 8208 whenever
    // bit 0x10 is set.
    if (((this.flags & 0x4) == 0) && (
      ((this.flags & 0x2) == 0) || (translationFor(8208) != 2))) {
      return false;
    }
    boolean matched = false;
    this.currentNode = null;
    GrowableArray savedList = null;
    if (matchSelect())
    {
      // With bit 0x10 the outermost query creates pendingList; a nested query finds a list already
      // there, keeps it aside and sets the field to null so its own tables are not recorded, and a
      // successful match puts the saved list back.
      if ((this.flags & 0x10) != 0)
      {
        if (this.pendingList == null)
        {
          this.pendingList = new GrowableArray();
          savedList = this.pendingList;
        }
        else
        {
          savedList = this.pendingList;
          this.pendingList = null;
        }
      }
      // Clauses follow in a fixed order, and each optional clause returns true when its keyword is
      // absent, so the chain fails only on an empty select list or a malformed clause. The select
      // list is a token run that stops at FROM because parseIdentifier refuses reserved words.
      ParseNode node = new ParseNode(1022);
      node.addChild(this.currentNode);
      if (parseTableList())
      {
        node.addChild(this.currentNode);
        if (parseOptionalFrom())
        {
          node.addChild(this.currentNode);
          if (parseOptionalWhere())
          {
            node.addChild(this.currentNode);
            if (parseGroupByClause())
            {
              node.addChild(this.currentNode);
              if (parseHavingClause())
              {
                node.addChild(this.currentNode);
                if (parseSetOperation())
                {
                  node.addChild(this.currentNode);
                  this.currentNode = node;
                  matched = true;
                }
              }
            }
          }
        }
      }
    }
    // The tokenizer position is not reset here on failure; callers that go on to other
    // alternatives, such as parseSelectStatement, rewind to their own mark.
    if (matched) {
      this.pendingList = savedList;
    } else {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseDeleteStatement()
    throws SQLException
  {
    if ((this.flags & 0x4) == 0) {
      return false;
    }
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // Accepts DELETE, an optional FROM, a name read by parseExpression and an optional WHERE;
    // without FROM the name follows DELETE directly.
    if (matchDelete())
    {
      ParseNode node = new ParseNode(1048);
      node.addChild(this.currentNode);
      if (matchFrom()) {
        node.addChild(this.currentNode);
      }
      if (parseExpression())
      {
        node.addChild(this.currentNode);
        if (parseOptionalWhere())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseInsertStatement()
    throws SQLException
  {
    if ((this.flags & 0x4) == 0) {
      return false;
    }
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // The accepted shape is INSERT [INTO] name [alias] [(columns)] followed by VALUES (...), a
    // query with or without parentheses, or DEFAULT VALUES; INTO may be left out only in
    // permissive mode.
    if (matchInsert())
    {
      ParseNode node = new ParseNode(1004);
      node.addChild(this.currentNode);
      boolean hasInto = matchInto();
      if ((hasInto) || (this.permissive))
      {
        if (hasInto) {
          node.addChild(this.currentNode);
        }
        if (parseExpression())
        {
          // When the name read first is the word TABLE, that word's node goes to the handler as
          // the prefix and the real name is read next with reserved words allowed; the prefix is
          // then replaced by the node of that name.
          if ((null != this.currentNode) && (null != this.currentNode.firstChild) && (null != this.currentNode.firstChild.value) && (this.currentNode.firstChild.value.equalsIgnoreCase("TABLE")))
          {
            if (this.handler != null) {
              this.handler.setPrefixNode(this.currentNode);
            }
            node.addChild(this.currentNode);
            parseQualifiedName(true);
          }
          if (this.handler != null) {
            this.handler.setPrefixNode(this.currentNode);
          }
          node.addChild(this.currentNode);
          // A following identifier is taken as an alias and appended to the handler's prefix;
          // reserved words such as VALUES, SELECT or DEFAULT are refused here and so are left for
          // the branches below.
          if (parseIdentifier(false)) {
            this.handler.appendPrefix(this.currentNode);
          }
          // parseOptionalTarget always succeeds; a parenthesized column list, when present, is
          // sent to the handler as the columns node, otherwise a null node is sent.
          if (parseOptionalTarget())
          {
            if (this.handler != null) {
              this.handler.setColumnsNode(this.currentNode);
            }
            node.addChild(this.currentNode);
            // VALUES must be followed by a parenthesized run, which becomes the handler's values
            // node; otherwise a query and then DEFAULT VALUES are tried, in that order.
            if (matchValues())
            {
              node.addChild(this.currentNode);
              if (parseParenthesizedArgs())
              {
                if (this.handler != null) {
                  this.handler.setValuesNode(this.currentNode);
                }
                node.addChild(this.currentNode);
                this.currentNode = node;
                matched = true;
              }
            }
            else if (parseOptionallyParenthesizedSubquery())
            {
              node.addChild(this.currentNode);
              this.currentNode = node;
              matched = true;
            }
            else if (matchDefault())
            {
              node.addChild(this.currentNode);
              if (matchValues())
              {
                node.addChild(this.currentNode);
                this.currentNode = node;
                matched = true;
              }
            }
          }
        }
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseUpdateStatement()
    throws SQLException
  {
    if ((this.flags & 0x4) == 0) {
      return false;
    }
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (matchUpdate())
    {
      ParseNode node = new ParseNode(1005);
      node.addChild(this.currentNode);
      // Reads UPDATE and a name, then SET either directly or after one alias word that is appended
      // to the handler's prefix. The SET list is a plain token run handed to the handler as the
      // condition node, followed by an optional WHERE.
      if (parseExpression())
      {
        if (this.handler != null) {
          this.handler.setPrefixNode(this.currentNode);
        }
        node.addChild(this.currentNode);
        boolean hasSet = false;
        if (matchSet())
        {
          hasSet = true;
        }
        else
        {
          node.addChild(this.currentNode);
          if (parseIdentifier(false))
          {
            this.handler.appendPrefix(this.currentNode);
            if (matchSet()) {
              hasSet = true;
            }
          }
        }
        if (hasSet)
        {
          node.addChild(this.currentNode);
          if (parseTableList())
          {
            if (this.handler != null) {
              this.handler.setConditionNode(this.currentNode);
            }
            node.addChild(this.currentNode);
            if (parseOptionalWhere())
            {
              node.addChild(this.currentNode);
              this.currentNode = node;
              matched = true;
            }
          }
        }
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseExpression()
    throws SQLException
  {
    // Names are read as qualified names with reserved words refused, so a following reserved word
    // such as SET or WHERE ends the name.
    return parseQualifiedName(false);
  }
  
  private boolean parseQualifiedName(boolean allowKeywords)
    throws SQLException
  {
    boolean matched = false;
    // A name is an identifier followed by any number of groups, each made of one or more type-5 or
    // type-18 tokens and another identifier; it ends where no such token follows.
    if (parseIdentifier(allowKeywords))
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      for (;;)
      {
        if ((!parseStringLiteral()) && (!parseBindVariable()))
        {
          // A type-15 token after the name is appended together with the next token of any kind,
          // and that ends the name.
          if (parseDoubleQuoted())
          {
            node.addChild(this.currentNode);
            parseAnyToken();
            node.addChild(this.currentNode);
            this.currentNode = node;
            matched = true;
            break;
          }
          this.currentNode = node;
          matched = true;
          break;
        }
        node.addChild(this.currentNode);
        while ((parseStringLiteral()) || (parseBindVariable())) {
          node.addChild(this.currentNode);
        }
        // A run of type-5 or type-18 tokens with no identifier after it makes the whole name fail;
        // the tokenizer is not put back here, so callers rely on their own saved mark.
        if (!parseIdentifier(allowKeywords))
        {
          matched = false;
          break;
        }
        node.addChild(this.currentNode);
      }
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseParenthesized()
    throws SQLException
  {
    // Wraps the flat token run from parseArithmetic in a 1006 node and reports success for any
    // input, which is why parseStatement tries it last.
    this.currentNode = null;
    ParseNode node = new ParseNode(1006);
    parseArithmetic();
    node.addChild(this.currentNode);
    this.currentNode = node;
    return true;
  }
  
  private void parseArithmetic()
    throws SQLException
  {
    this.currentNode = null;
    boolean done = false;
    ParseNode first = null;
    ParseNode last = null;
    // Each pass gathers raw text up to a stop type into one node, then either ends at the end
    // marker or takes one item: a type-8 token, a brace escape, a parenthesized run, or else any
    // single token. E.g. for text with a single comma, the text before it is one node, the comma a
    // parseAnyToken node, the text after it another, then the end node.
    while (!done)
    {
      if (parseUntilAny(statementStopTypes))
      {
        if (first == null)
        {
          first = this.currentNode;
        }
        else
        {
          // first and last let each new node be linked after the previous one without walking the
          // sibling chain.
          if (last == null) {
            first.addSibling(this.currentNode);
          } else {
            last.addSibling(this.currentNode);
          }
          last = this.currentNode;
        }
        this.currentNode = null;
      }
      if (parseEndMarker())
      {
        if (first == null)
        {
          first = this.currentNode;
        }
        else
        {
          if (last == null) {
            first.addSibling(this.currentNode);
          } else {
            last.addSibling(this.currentNode);
          }
          last = this.currentNode;
        }
        // The end node is linked before the loop stops, so the run always finishes with the node
        // parseEndMarker made.
        this.currentNode = first;
        done = true;
        continue;
      }
      if ((!parseStarToken()) && (!parseOdbcEscape()) && (!parseParenthesizedArgs())) {
        parseAnyToken();
      }
      if (first == null)
      {
        first = this.currentNode;
        continue;
      }
      if (last == null) {
        first.addSibling(this.currentNode);
      } else {
        last.addSibling(this.currentNode);
      }
      last = this.currentNode;
    }
  }
  
  private boolean parseTableList()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // A token run with reserved words refused, wrapped in a 1014 node; it fails only when not even
    // one token matches, e.g. when the next word is FROM.
    if (parseTokens(true, false, null))
    {
      ParseNode node = new ParseNode(1014);
      node.addChild(this.currentNode);
      this.currentNode = node;
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseOptionalFrom()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // Without FROM the clause is absent and the method still succeeds with a null node.
    if (matchFrom())
    {
      ParseNode node = new ParseNode(1008);
      // The pendingList size is noted before the join alternatives, so entries added by an attempt
      // that then fails can be cut off before the plain token run is tried.
      int size = 0;
      if (this.pendingList != null) {
        size = this.pendingList.size();
      }
      node.addChild(this.currentNode);
      // With bit 0x10 the FROM list is tried as an outer-join escape, then a join, then a single
      // table factor; without that bit, or when all three fail, it becomes an unstructured token
      // run.
      if (((this.flags & 0x10) != 0) && ((parseOuterJoinEscape()) || (parseJoinedTable()) || (parseTableFactor())))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
      if (!matched)
      {
        if (this.pendingList != null) {
          this.pendingList.setSize(size);
        }
        if (parseTableList())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
    }
    else
    {
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseOptionalWhere()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // Unlike the other optional clauses, an absent WHERE yields an empty 1009 node rather than
    // null, so the caller still has a node to add.
    ParseNode node = new ParseNode(1009);
    if (matchWhere())
    {
      node.addChild(this.currentNode);
      if (parseSearchCondition())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    else
    {
      this.currentNode = node;
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseSearchCondition()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    ParseNode node = new ParseNode(1041);
    // With bit 0x8 a condition is an optional NOT and then either a predicate or a parenthesized
    // condition, each followed by an optional tail of IS tests and AND or OR joins; the
    // parenthesized branch recurses for its inner condition.
    if ((this.flags & 0x8) != 0)
    {
      if (matchNot()) {
        node.addChild(this.currentNode);
      }
      if (parseComparison())
      {
        node.addChild(this.currentNode);
        matched = true;
        if (parseBooleanTail()) {
          node.addChild(this.currentNode);
        }
      }
      else
      {
        this.tokenizer.position = mark;
        if (parseOpenParen())
        {
          node.addChild(this.currentNode);
          if (parseSearchCondition())
          {
            node.addChild(this.currentNode);
            if (parseCloseParen())
            {
              matched = true;
              node.addChild(this.currentNode);
              if (parseBooleanTail()) {
                node.addChild(this.currentNode);
              }
            }
          }
        }
      }
    }
    // If the structured form fails or bit 0x8 is off, the text is read as a plain token run, which
    // is not wrapped in the 1041 node; with 0x8 on, AND, OR and IS are reserved, so such a run
    // stops at them.
    if (!matched)
    {
      this.tokenizer.position = mark;
      if (parseTokens(true, false, null)) {
        matched = true;
      } else {
        this.tokenizer.position = mark;
      }
    }
    else {
      this.currentNode = node;
    }
    return matched;
  }
  
  private boolean parseBooleanTail()
    throws SQLException
  {
    boolean matched = false;
    // Combines an optional IS [NOT] TRUE, FALSE or UNKNOWN with an optional AND or OR and the
    // condition after it, which recurses through parseSearchCondition, so in A AND B OR C the
    // condition after OR sits one level below the one after AND. An AND or OR with no condition
    // after it makes the tail fail.
    ParseNode node = new ParseNode(1016);
    if (parseIsPredicate())
    {
      node.addChild(this.currentNode);
      matched = true;
    }
    if ((matchAnd()) || (matchOr()))
    {
      node.addChild(this.currentNode);
      if (parseSearchCondition())
      {
        node.addChild(this.currentNode);
        matched = true;
      }
      else
      {
        matched = false;
      }
    }
    if (matched) {
      this.currentNode = node;
    } else {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseIsPredicate()
    throws SQLException
  {
    boolean matched = false;
    int mark = this.tokenizer.position;
    ParseNode node = new ParseNode(1016);
    // When IS is not followed by TRUE, FALSE or UNKNOWN the tokenizer is put back, so the IS stays
    // unread for other parsers.
    if (matchIs())
    {
      node.addChild(this.currentNode);
      if (matchNot()) {
        node.addChild(this.currentNode);
      }
      if (matchTrue())
      {
        node.addChild(this.currentNode);
        matched = true;
      }
      else if (matchFalse())
      {
        node.addChild(this.currentNode);
        matched = true;
      }
      else if (matchUnknown())
      {
        node.addChild(this.currentNode);
        matched = true;
      }
    }
    if (matched)
    {
      this.currentNode = node;
    }
    else
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseComparison()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    ParseNode node = new ParseNode(1042);
    // Predicate kinds are tried from the same start in a fixed order: typed, BETWEEN, IN, LIKE,
    // then IS NULL. Each gathers its left operand with matchWordList up to its own keyword, so the
    // first kind whose stop appears and whose remaining parts fit wins.
    if (parseTypedPredicate())
    {
      node.addChild(this.currentNode);
      matched = true;
    }
    else
    {
      this.tokenizer.position = mark;
      if (parseBetweenPredicate())
      {
        node.addChild(this.currentNode);
        matched = true;
      }
      else
      {
        this.tokenizer.position = mark;
        if (parseInPredicate())
        {
          node.addChild(this.currentNode);
          matched = true;
        }
        else
        {
          this.tokenizer.position = mark;
          if (parseLikePredicate())
          {
            node.addChild(this.currentNode);
            matched = true;
          }
          else if (parseIsNull())
          {
            node.addChild(this.currentNode);
            matched = true;
          }
        }
      }
    }
    if (!matched) {
      this.tokenizer.position = mark;
    } else {
      this.currentNode = node;
    }
    return matched;
  }
  
  private boolean parseIsNull()
    throws SQLException
  {
    boolean matched = false;
    int mark = this.tokenizer.position;
    ParseNode node = null;
    // The left operand runs up to IS; the rest must be IS [NOT] NULL.
    if (matchWordList(isStop))
    {
      node = new ParseNode(1016);
      node.addChild(this.currentNode);
      if (matchIs())
      {
        node.addChild(this.currentNode);
        if (matchNot()) {
          node.addChild(this.currentNode);
        }
        if (matchNull())
        {
          node.addChild(this.currentNode);
          matched = true;
        }
      }
    }
    if (matched)
    {
      this.currentNode = node;
    }
    else
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseTypedPredicate()
    throws SQLException
  {
    boolean matched = false;
    int mark = this.tokenizer.position;
    // The left side runs up to a type-3 or type-7 token, which parseSignedNumber must then accept;
    // the rest runs up to a closing parenthesis or until no token matches.
    if (matchWordList(operatorStop))
    {
      ParseNode node = new ParseNode(1043);
      node.addChild(this.currentNode);
      if (parseSignedNumber())
      {
        node.addChild(this.currentNode);
        if (matchWordList(closeParenStop))
        {
          node.addChild(this.currentNode);
          matched = true;
        }
      }
      this.currentNode = node;
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseBetweenPredicate()
    throws SQLException
  {
    boolean matched = false;
    int mark = this.tokenizer.position;
    // E.g. for x NOT BETWEEN 1 AND 5 the left run stops before NOT, then NOT, BETWEEN, the run 1
    // stopped by AND, AND itself and the upper bound are added; with bit 0x8 the upper bound run
    // ends at a following reserved AND or OR, leaving it for the boolean tail.
    if (matchWordList(betweenStop))
    {
      ParseNode node = new ParseNode(1044);
      node.addChild(this.currentNode);
      if (matchNot()) {
        node.addChild(this.currentNode);
      }
      if (matchBetween())
      {
        node.addChild(this.currentNode);
        if (matchWordList(andStop))
        {
          node.addChild(this.currentNode);
          if (matchAnd())
          {
            node.addChild(this.currentNode);
            if (matchWordList(closeParenStop))
            {
              node.addChild(this.currentNode);
              this.currentNode = node;
              matched = true;
            }
          }
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseInPredicate()
    throws SQLException
  {
    boolean matched = false;
    ParseNode node = null;
    int mark = this.tokenizer.position;
    if (matchWordList(inStop))
    {
      node = new ParseNode(1045);
      node.addChild(this.currentNode);
      if (matchNot()) {
        node.addChild(this.currentNode);
      }
      if (matchIn())
      {
        node.addChild(this.currentNode);
        if (parseParenthesizedSubquery())
        {
          node.addChild(this.currentNode);
        }
        else if (parseOpenParen())
        {
          // The list form is IN ( item , item ... ): each item is gathered up to a comma or
          // closing parenthesis, and an item followed by neither fails the whole predicate.
          ParseNode list = new ParseNode(1007);
          node.addChild(list);
          list.addChild(this.currentNode);
          matched = true;
          boolean more = true;
          // The loop alternates an item and a separator and ends after the closing parenthesis is
          // read.
          do
          {
            if (matchWordList(listItemStop))
            {
              list.addChild(this.currentNode);
              if (parseComma())
              {
                list.addChild(this.currentNode);
              }
              else if (parseCloseParen())
              {
                list.addChild(this.currentNode);
                more = false;
              }
              else
              {
                matched = false;
              }
            }
            else
            {
              matched = false;
            }
          } while ((matched) && (more));
        }
      }
    }
    if (matched) {
      this.currentNode = node;
    } else {
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseLikePredicate()
    throws SQLException
  {
    boolean matched = false;
    ParseNode node = null;
    int mark = this.tokenizer.position;
    if (matchWordList(likeStop))
    {
      node = new ParseNode(1046);
      node.addChild(this.currentNode);
      if (matchNot()) {
        node.addChild(this.currentNode);
      }
      if (matchLike())
      {
        node.addChild(this.currentNode);
        // The pattern runs up to ESCAPE or a closing parenthesis; after ESCAPE exactly one token
        // of any kind is taken as the escape character. The predicate matches once the pattern run
        // has matched, with or without ESCAPE.
        if (matchWordList(escapeStop))
        {
          node.addChild(this.currentNode);
          if (matchEscape())
          {
            node.addChild(this.currentNode);
            parseAnyToken();
            node.addChild(this.currentNode);
          }
          matched = true;
        }
      }
    }
    if (matched) {
      this.currentNode = node;
    } else {
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean matchWordList(Object[] stops)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    ParseNode node = new ParseNode(1047);
    // Succeeds when at least one token was gathered or a stop was the very next token, in which
    // case the run is empty; the stop token itself is never consumed.
    if (parseTokens(true, false, stops))
    {
      node.addChild(this.currentNode);
      matched = true;
    }
    if (!matched) {
      this.tokenizer.position = mark;
    } else {
      this.currentNode = node;
    }
    return matched;
  }
  
  private boolean parseGroupByClause()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // Absent GROUP BY yields success with a null node; when present, at least one token must
    // follow it.
    if (matchGroupBy())
    {
      ParseNode node = new ParseNode(1010);
      node.addChild(this.currentNode);
      if (parseTokens(true, false, null))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    else
    {
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseHavingClause()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // HAVING takes a full search condition, so with bit 0x8 it gets the same structured predicates
    // as WHERE.
    if (matchHaving())
    {
      ParseNode node = new ParseNode(1013);
      node.addChild(this.currentNode);
      if (parseSearchCondition())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    else
    {
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseForClause()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // FOR UPDATE, optionally with OF and a table list, marks the handler unbounded, and FOR READ
    // ONLY marks it single-row. OF without a table after it, READ without ONLY, or FOR followed by
    // neither fails and rewinds, while an absent FOR succeeds.
    if (matchFor())
    {
      ParseNode node = new ParseNode(1040);
      node.addChild(this.currentNode);
      if (matchUpdate())
      {
        node.addChild(this.currentNode);
        if (matchOf())
        {
          node.addChild(this.currentNode);
          if (parseTableList())
          {
            node.addChild(this.currentNode);
            this.currentNode = node;
            this.handler.setUnbounded(true);
            matched = true;
          }
        }
        else
        {
          this.currentNode = node;
          this.handler.setUnbounded(true);
          matched = true;
        }
      }
      else if (matchRead())
      {
        node.addChild(this.currentNode);
        if (matchOnly())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          this.handler.setSingleRow(true);
          matched = true;
        }
      }
    }
    else
    {
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseSetOperation()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // A set operator is followed by optional ALL, optional CORRESPONDING [BY (...)] and an
    // operand; since the operand is a query specification that ends with parseSetOperation itself,
    // A UNION B UNION C nests to the right.
    if (isSetOperator())
    {
      ParseNode node = new ParseNode(1011);
      node.addChild(this.currentNode);
      if (parseAllOptional())
      {
        node.addChild(this.currentNode);
        if (parseCorresponding())
        {
          node.addChild(this.currentNode);
          if (parseSetOperand())
          {
            node.addChild(this.currentNode);
            this.currentNode = node;
            matched = true;
          }
        }
      }
    }
    else
    {
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseCorresponding()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // CORRESPONDING may stand alone, because parseSortSpec also succeeds when BY is absent.
    if (matchCorresponding())
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      if (parseSortSpec())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    else
    {
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseSortSpec()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    if (matchBy())
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      if (parseParenthesizedArgs())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    else
    {
      this.currentNode = null;
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseSetOperand()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // Uses a query specification when one parses, else a plain token run, e.g. when the operand
    // does not start with SELECT or the flags do not enable SELECT parsing.
    if (parseQuerySpecification())
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      this.currentNode = node;
      matched = true;
    }
    else if (parseTokens(true, false, null))
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      this.currentNode = node;
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseOrderByClause()
    throws SQLException
  {
    this.currentNode = null;
    // Always succeeds; ORDER BY with no tokens after it still yields its 1012 node.
    if (matchOrderBy())
    {
      ParseNode node = new ParseNode(1012);
      node.addChild(this.currentNode);
      if (parseTokens(true, false, null)) {
        node.addChild(this.currentNode);
      }
      this.currentNode = node;
    }
    return true;
  }
  
  private boolean parseWithClause()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // An absent WITH succeeds with a null node; WITH needs at least one token after it.
    if (matchWith())
    {
      ParseNode node = new ParseNode(1050);
      node.addChild(this.currentNode);
      if (parseTokens(true, false, null))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    else
    {
      matched = true;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseAllOptional()
    throws SQLException
  {
    this.currentNode = null;
    // Always succeeds; currentNode is null when ALL is absent.
    if (matchAll())
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      this.currentNode = node;
    }
    return true;
  }
  
  private boolean parseOptionalTarget()
    throws SQLException
  {
    this.currentNode = null;
    // Always succeeds; currentNode is null when no parenthesized run follows.
    if (parseParenthesizedArgs())
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      this.currentNode = node;
    }
    return true;
  }
  
  private boolean isSetOperator()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // On a match currentNode holds the operator's keyword node, which parseSetOperation adds
    // first.
    if (matchUnion()) {
      matched = true;
    } else if (matchIntersect()) {
      matched = true;
    } else if (matchExcept()) {
      matched = true;
    } else {
      this.currentNode = null;
    }
    if (!matched) {
      this.currentNode = null;
    }
    return matched;
  }
  
  // Collects tokens until nothing more matches or, when stops are given, until one of them is next.
  private boolean parseTokens(boolean optional, boolean allowKeywords, Object[] stops)
    throws SQLException
  {
    // optional decides what an empty run means: when true the method fails unless a token or stop
    // was seen, and when false it always succeeds, leaving a null node for an empty run, which
    // lets parseParenthesizedArgs accept ().
    boolean matched = false;
    boolean more = true;
    boolean stopped = false;
    ParseNode first = null;
    while (more)
    {
      this.currentNode = null;
      // Stops are only peeked, so the stop token stays unread for the caller; an Integer entry is
      // compared as a token type and any other entry as a word ignoring case.
      if (stops != null) {
        for (int index = 0; index < stops.length; index++)
        {
          boolean found;
          if ((stops[index] instanceof Integer)) {
            found = matchTokenType(((Integer)stops[index]).intValue(), 1016, true);
          } else {
            found = matchWord((String)stops[index], true);
          }
          if (found)
          {
            stopped = true;
            more = false;
            matched = true;
          }
        }
      }
      if (!stopped)
      {
        // For each token the alternatives run in this order: identifiers first, with allowKeywords
        // deciding whether reserved words count; parseSignedNumber before parseNumberLiteral; a
        // parenthesized query before a generic parenthesized run, so (SELECT ...) keeps its
        // structure. Type-8 tokens and escapes count only when bits 0x1 and 0x2 allow them.
        if ((!parseIdentifier(allowKeywords)) && (!parseStringLiteral()) && (!parseBindVariable()) && (!parseParameterMarker()) && (!parseStringToken()) && (!parseOdbcEscape()) && (!parseStarToken()) && (!parseComma()) && (!parseSignedNumber()) && (!parseNumberLiteral()) && (!parseParenthesizedSubquery()) && (!parseParenthesizedArgs()) && (!parseCaseExpression()))
        {
          if (!optional)
          {
            this.currentNode = null;
            matched = true;
          }
          more = false;
          continue;
        }
        // Each matched token or group becomes a sibling of the first one, so the result is a flat
        // chain rather than a nested tree.
        if (first == null) {
          first = this.currentNode;
        } else {
          first.addSibling(this.currentNode);
        }
        matched = true;
      }
    }
    if (!matched) {
      this.currentNode = null;
    } else {
      this.currentNode = first;
    }
    return matched;
  }
  
  private boolean parseParenthesizedArgs()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (parseOpenParen())
    {
      ParseNode node = new ParseNode(1007);
      node.addChild(this.currentNode);
      // The inner run is attached as children of the opening parenthesis node, while the 1007 node
      // holds only the two parenthesis nodes; the inner run may be empty and may contain reserved
      // words.
      ParseNode open = this.currentNode;
      if (parseTokens(false, true, null))
      {
        open.addChild(this.currentNode);
        if (parseCloseParen())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseParenthesizedSubquery()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (parseOpenParen())
    {
      ParseNode node = new ParseNode(1007);
      node.addChild(this.currentNode);
      // Same shape as parseParenthesizedArgs, but the inner part must be a query specification, so
      // it fails whenever SELECT parsing is off.
      ParseNode open = this.currentNode;
      if (parseQuerySpecification())
      {
        open.addChild(this.currentNode);
        if (parseCloseParen())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseOptionallyParenthesizedSubquery()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (parseOpenParen())
    {
      ParseNode node = new ParseNode(1007);
      node.addChild(this.currentNode);
      ParseNode open = this.currentNode;
      if (parseQuerySpecification())
      {
        open.addChild(this.currentNode);
        if (parseCloseParen())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
    }
    else if (parseQuerySpecification())
    {
      matched = true;
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseOdbcEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // Nothing is tried without bit 0x2, and the tokenizer is left untouched in that case.
    if ((this.flags & 0x2) == 0) {
      return false;
    }
    int mark = this.tokenizer.position;
    // The opening delimiter is first read at level 0 only to check it is there; the tokenizer is
    // then put back so each escape kind can read it again at its own level.
    if (parseOdbcOpen(0))
    {
      this.tokenizer.position = mark;
      // Kinds are tried in order: call forms, functions, outer joins, time, date, timestamp, LIKE
      // escape, native and refresh; an escape of no known kind is kept as raw text only when the
      // dialect reports support.
      if ((!parseCallEscape()) && (!parseFunctionEscape()) && (!parseOuterJoinEscape()) && (!parseTimeEscape()) && (!parseDateEscape()) && (!parseTimestampEscape()) && (!parseLikeEscape()) && (!parseNativeEscape()) && (!parseRefreshEscape()))
      {
        if ((isDialectSupported()) && (parseUntranslatedEscape())) {
          matched = true;
        }
      }
      else
      {
        matched = true;
      }
      if (!matched)
      {
        this.tokenizer.position = mark;
        this.currentNode = null;
      }
      return matched;
    }
    this.tokenizer.position = mark;
    return false;
  }
  
  private boolean parseTimeEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // Pattern shared by the literal escapes: fetch the level for this escape type, read the
    // delimiter and the letter at that level, then let finishLiteralEscape read the rest; the node
    // keeps its escape type only at level 2.
    int translation = translationFor(8193);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8193);
      node.addChild(this.currentNode);
      if (matchT(translation))
      {
        node.addChild(this.currentNode);
        if (finishLiteralEscape(node, translation))
        {
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseDateEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = translationFor(8194);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8194);
      node.addChild(this.currentNode);
      if (matchD(translation))
      {
        node.addChild(this.currentNode);
        if (finishLiteralEscape(node, translation))
        {
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseTimestampEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = translationFor(8196);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8196);
      node.addChild(this.currentNode);
      if (matchTs(translation))
      {
        node.addChild(this.currentNode);
        if (finishLiteralEscape(node, translation))
        {
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseLikeEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = translationFor(8212);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8212);
      node.addChild(this.currentNode);
      // The ESCAPE keyword is matched without a level, so unlike the letters of the other literal
      // escapes it is not blanked at level 1.
      if (matchEscape())
      {
        node.addChild(this.currentNode);
        if (finishLiteralEscape(node, translation))
        {
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  // Translation level 2 keeps the escape's structure; otherwise its body is copied as text.
  private boolean finishLiteralEscape(ParseNode node, int translation)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (translation == 2)
    {
      // At level 2 the body must be a single type-14 token followed directly by the closing
      // delimiter.
      if (parseStringToken())
      {
        node.addChild(this.currentNode);
        if (parseOdbcClose(translation))
        {
          node.addChild(this.currentNode);
          matched = true;
        }
      }
    }
    else
    {
      // At any other level the body is copied up to and including the closing delimiter and the
      // node is retyped 1016, so the escape type is lost; at level 1 the delimiters and letter are
      // already blank 1020 nodes, so only the body text remains between blanks.
      parseEscapedText(translation);
      node.addChild(this.currentNode);
      node.type = 1016;
      matched = true;
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseFunctionEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = translationFor(8200);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8200);
      node.addChild(this.currentNode);
      if (matchFn(translation))
      {
        node.addChild(this.currentNode);
        // Level 2 needs a word that the FunctionEscape lookup types, an argument list and the
        // closing delimiter; other levels copy the text and retype the node to 1016.
        if (translation == 2)
        {
          if (parseFunctionName())
          {
            node.addChild(this.currentNode);
            if (parseCallArguments())
            {
              node.addChild(this.currentNode);
              if (parseOdbcClose(translation))
              {
                node.addChild(this.currentNode);
                this.currentNode = node;
                matched = true;
              }
            }
          }
        }
        else
        {
          parseEscapedText(translation);
          node.addChild(this.currentNode);
          this.currentNode = node;
          node.type = 1016;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseCallEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = translationFor(8210);
    if (parseOdbcOpen(translation))
    {
      // First form: delimiter, a type-8 token, a type-7 token and CALL, typed 8210; it needs bit
      // 0x1 for the type-8 token. If it fails the tokenizer is rewound and the plain form,
      // delimiter then CALL, is tried as type 8209 with its own level.
      ParseNode node = new ParseNode(8210);
      node.addChild(this.currentNode);
      if (parseStarToken())
      {
        node.addChild(this.currentNode);
        if (parseNumberLiteral())
        {
          node.addChild(this.currentNode);
          if (matchCall())
          {
            node.addChild(this.currentNode);
            if (finishCallEscape(node, translation))
            {
              this.currentNode = node;
              matched = true;
            }
          }
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
      int callTranslation = translationFor(8209);
      if (parseOdbcOpen(callTranslation))
      {
        ParseNode node = new ParseNode(8209);
        node.addChild(this.currentNode);
        if (matchCall())
        {
          node.addChild(this.currentNode);
          if (finishCallEscape(node, callTranslation))
          {
            this.currentNode = node;
            matched = true;
          }
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean finishCallEscape(ParseNode node, int translation)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // At level 2 the procedure name, an argument list, empty when no parentheses follow, and the
    // closing delimiter are required; otherwise the text is copied and the node retyped 1016.
    if (translation == 2)
    {
      if (parseExpression())
      {
        node.addChild(this.currentNode);
        if (parseCallArguments())
        {
          node.addChild(this.currentNode);
          if (parseOdbcClose(translation))
          {
            node.addChild(this.currentNode);
            matched = true;
          }
        }
      }
    }
    else
    {
      parseEscapedText(translation);
      node.addChild(this.currentNode);
      node.type = 1016;
      matched = true;
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  // A call written without braces is wrapped as if it were a call escape.
  private boolean parseBareCall()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    ParseNode statement = new ParseNode(1006);
    ParseNode node = new ParseNode(8210);
    // A synthetic openBrace node is created before anything is read, so the result has the same
    // shape as a braced call escape.
    this.currentNode = new ParseNode(1016);
    this.currentNode.value = openBrace;
    node.addChild(this.currentNode);
    // Tries the type-8, type-7, CALL form first as type 8210, then plain CALL as type 8209; unlike
    // parseOdbcEscape this does not depend on bit 0x2.
    if (parseStarToken())
    {
      node.addChild(this.currentNode);
      if (parseNumberLiteral())
      {
        node.addChild(this.currentNode);
        if (matchCall())
        {
          node.addChild(this.currentNode);
          if (finishBareCall(node))
          {
            statement.addChild(node);
            this.currentNode = statement;
            matched = true;
          }
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
      ParseNode callNode = new ParseNode(8209);
      this.currentNode = new ParseNode(1016);
      this.currentNode.value = openBrace;
      callNode.addChild(this.currentNode);
      if (matchCall())
      {
        callNode.addChild(this.currentNode);
        if (finishBareCall(callNode))
        {
          statement.addChild(callNode);
          this.currentNode = statement;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    else
    {
      // Only an unbraced call sets escapedCall; braced call escapes leave it as parse set it,
      // false.
      this.escapedCall = true;
    }
    return matched;
  }
  
  private boolean finishBareCall(ParseNode node)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // Reads the procedure name and the optional argument list, then appends a synthetic closeBrace
    // node instead of reading a closing delimiter from the text.
    if (parseExpression())
    {
      node.addChild(this.currentNode);
      if (parseCallArguments())
      {
        node.addChild(this.currentNode);
        this.currentNode = new ParseNode(1016);
        this.currentNode.value = closeBrace;
        node.addChild(this.currentNode);
        matched = true;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseNativeEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    this.currentNode = null;
    int translation = translationFor(8213);
    // Matches the delimiter read at this escape type's level, the NATIVE keyword, and then a
    // parenthesized body that finishNativeEscape cuts out as raw text.
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8213);
      node.addChild(this.currentNode);
      if (matchNative())
      {
        node.addChild(this.currentNode);
        if (finishNativeEscape(node, translation))
        {
          this.currentNode = node;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  // Takes the raw text up to the last closing parenthesis of the statement.
  private boolean finishNativeEscape(ParseNode node, int translation)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (parseOpenParen())
    {
      // The body is cut straight from the tokenizer's full text, starting one past the current
      // position and ending at the last ')' in all remaining text, so parentheses nested in the
      // body stay in it; the position then moves past that ')' and the closing delimiter must
      // follow, and with no ')' at all the escape fails.
      String rest = this.tokenizer.getText().substring(this.tokenizer.position + 1);
      int closeIndex = rest.lastIndexOf(')');
      if (closeIndex > -1)
      {
        String text = rest.substring(0, closeIndex);
        this.currentNode = new ParseNode(1016, text);
        node.addChild(this.currentNode);
        this.tokenizer.position += closeIndex + 1;
        if (parseOdbcClose(translation)) {
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseRefreshEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = translationFor(8214);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8214);
      node.addChild(this.currentNode);
      if (matchRefresh())
      {
        node.addChild(this.currentNode);
        // The closing delimiter decides the match; the node is built either way, and the failure
        // path below discards it and rewinds.
        matched = parseOdbcClose(translation);
        node.addChild(this.currentNode);
        this.currentNode = node;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseOuterJoinEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    // inLookahead is raised for the whole attempt and cleared on both outcomes, so isJoinKeyword
    // does not block table recording inside the join.
    this.inLookahead = true;
    int mark = this.tokenizer.position;
    int translation = translationFor(8208);
    if (parseOdbcOpen(translation))
    {
      ParseNode node = new ParseNode(8208);
      node.addChild(this.currentNode);
      if (matchOj(translation))
      {
        node.addChild(this.currentNode);
        // Level 2, which bit 0x10 forces, parses the join with INNER not accepted; other levels
        // copy the escape body as text and retype the node to 1016.
        if (translation == 2)
        {
          if (parseJoin(true))
          {
            node.addChild(this.currentNode);
            if (parseOdbcClose(translation))
            {
              node.addChild(this.currentNode);
              this.currentNode = node;
              matched = true;
            }
          }
        }
        else
        {
          parseEscapedText(translation);
          node.addChild(this.currentNode);
          this.currentNode = node;
          node.type = 1016;
          matched = true;
        }
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    this.inLookahead = false;
    return matched;
  }
  
  private boolean parseJoinedTable()
    throws SQLException
  {
    // inLookahead is raised around the join attempt so every table factor inside it is recorded,
    // then cleared whatever the result.
    this.inLookahead = true;
    boolean matched = parseJoin(false);
    this.inLookahead = false;
    return matched;
  }
  
  private boolean parseJoin(boolean insideEscape)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int size = 0;
    if (this.pendingList != null) {
      size = this.pendingList.size();
    }
    // A join is a table factor, a join type, a right side, ON and a condition. E.g. for a LEFT
    // OUTER JOIN b ON c: a is the table factor, the join node becomes type 1035, the right side
    // first tries a nested join from b, which fails at ON and is undone, then takes b alone, and c
    // follows ON.
    if (parseTableFactor())
    {
      ParseNode node = new ParseNode(1016);
      node.addChild(this.currentNode);
      if (parseJoinType(node, insideEscape))
      {
        node.addChild(this.currentNode);
        if (parseJoinRight(insideEscape))
        {
          node.addChild(this.currentNode);
          if (matchOn())
          {
            node.addChild(this.currentNode);
            if (parseJoinCondition())
            {
              node.addChild(this.currentNode);
              this.currentNode = node;
              matched = true;
            }
          }
        }
      }
    }
    if (!matched)
    {
      // On failure the pendingList entries this attempt added are cut off using the size noted at
      // the start.
      if (this.pendingList != null) {
        this.pendingList.setSize(size);
      }
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseJoinRight(boolean insideEscape)
    throws SQLException
  {
    this.currentNode = null;
    int size = 0;
    if (this.pendingList != null) {
      size = this.pendingList.size();
    }
    // A right side may itself be a join, so joins nest to the right; the list is trimmed back
    // before falling back to a single table factor.
    if (parseJoin(insideEscape)) {
      return true;
    }
    if (this.pendingList != null) {
      this.pendingList.setSize(size);
    }
    if (parseTableFactor()) {
      return true;
    }
    return false;
  }
  
  private boolean parseJoinType(ParseNode joinNode, boolean insideEscape)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    ParseNode node = new ParseNode(1016);
    // Outside an escape INNER JOIN is tried first and sets the join node to type 1049; inside an
    // escape, or without INNER, LEFT, RIGHT or FULL set types 1035, 1036 or 1037 and must be
    // followed by both OUTER and JOIN, so LEFT JOIN without OUTER fails.
    if ((insideEscape) || (!matchInner()))
    {
      if (matchLeft())
      {
        joinNode.type = 1035;
        node.addChild(this.currentNode);
        matched = true;
      }
      else if (matchRight())
      {
        joinNode.type = 1036;
        node.addChild(this.currentNode);
        matched = true;
      }
      else if (matchFull())
      {
        joinNode.type = 1037;
        node.addChild(this.currentNode);
        matched = true;
      }
      if (matched)
      {
        matched = false;
        if (matchWord("outer", false))
        {
          node.addChild(this.currentNode);
          if (matchWord("join", false))
          {
            node.addChild(this.currentNode);
            this.currentNode = node;
            matched = true;
          }
        }
      }
    }
    else
    {
      joinNode.type = 1049;
      node.addChild(this.currentNode);
      if (matchJoin())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean parseTableFactor()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (parseExpression())
    {
      ParseNode node = new ParseNode(1023);
      node.addChild(this.currentNode);
      Object[] tableEntry = null;
      // An entry is recorded only with bit 0x10, an existing pendingList and no join word next;
      // inside join parsing isJoinKeyword answers false, so the check filters only a table factor
      // read on its own after FROM, as when a bare LEFT JOIN failed as a join.
      if (((this.flags & 0x10) != 0) && (this.pendingList != null) && (!isJoinKeyword()))
      {
        tableEntry = new Object[2];
        tableEntry[0] = this.currentNode;
        this.pendingList.add(tableEntry);
      }
      // parseOptionalAlias always succeeds, so a table factor matches whenever its name did; the
      // alias, which may be null, fills the entry's second slot.
      if (parseOptionalAlias())
      {
        node.addChild(this.currentNode);
        matched = true;
        if ((this.pendingList != null) && (tableEntry != null) && (!isJoinKeyword())) {
          tableEntry[1] = this.currentNode;
        }
      }
      // With bit 0x10 a comma chains another table factor as a child, so in a, b, c each following
      // table nests inside the previous one's node.
      if (((this.flags & 0x10) != 0) && (parseComma()))
      {
        node.addChild(this.currentNode);
        if (parseTableFactor()) {
          node.addChild(this.currentNode);
        }
      }
      if (matched) {
        this.currentNode = node;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean isJoinKeyword()
    throws SQLException
  {
    if (this.inLookahead) {
      return false;
    }
    boolean matched = false;
    // Saves and restores both currentNode and the position, so the check leaves no trace; it reads
    // one type-9 token and compares it ignoring case with CROSS, LEFT, RIGHT, FULL, INNER and ON.
    ParseNode saved = this.currentNode;
    int mark = this.tokenizer.position;
    if ((matchTokenType(9, 1016, false)) && ((this.currentNode.value.equalsIgnoreCase("CROSS")) || (this.currentNode.value.equalsIgnoreCase("LEFT")) || (this.currentNode.value.equalsIgnoreCase("RIGHT")) || (this.currentNode.value.equalsIgnoreCase("FULL")) || (this.currentNode.value.equalsIgnoreCase("INNER")) || (this.currentNode.value.equalsIgnoreCase("ON")))) {
      matched = true;
    }
    this.currentNode = saved;
    this.tokenizer.position = mark;
    return matched;
  }
  
  private boolean parseOptionalAlias()
    throws SQLException
  {
    this.currentNode = null;
    // Any identifier that is not reserved right after a table name counts as an alias; currentNode
    // is null when none follows. ON, LEFT, RIGHT and FULL are always reserved here, and CROSS,
    // NATURAL, INNER and USING are with bit 0x10.
    parseIdentifier(false);
    return true;
  }
  
  private boolean parseJoinCondition()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    ParseNode node = new ParseNode(1038);
    int mark = this.tokenizer.position;
    if (parseTokens(true, false, null))
    {
      node.addChild(this.currentNode);
      this.currentNode = node;
      matched = true;
    }
    // On failure currentNode is left as the empty 1038 node rather than null, while the method
    // still reports false.
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = node;
    }
    return matched;
  }
  
  private boolean parseCallArguments()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    ParseNode node = new ParseNode(1007);
    int mark = this.tokenizer.position;
    // No opening parenthesis means no arguments: an empty 1007 node and success. () gives just the
    // two parenthesis nodes; otherwise the argument list sits between them and the closing
    // parenthesis is required.
    if (parseOpenParen())
    {
      node.addChild(this.currentNode);
      if (parseCloseParen())
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
      else
      {
        parseArgumentList();
        node.addChild(this.currentNode);
        if (parseCloseParen())
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
          matched = true;
        }
      }
    }
    else
    {
      this.currentNode = node;
      matched = true;
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private void parseArgumentList()
    throws SQLException
  {
    this.currentNode = null;
    parseArgument();
    ParseNode first = this.currentNode;
    // Each argument is followed by a comma node and then, recursively, the remaining arguments,
    // all linked as siblings of the first; the recursion goes one level deeper per comma.
    if (parseComma())
    {
      first.addSibling(this.currentNode);
      parseArgumentList();
      first.addSibling(this.currentNode);
      this.currentNode = first;
    }
    else
    {
      this.currentNode = first;
    }
  }
  
  private void parseArgument()
    throws SQLException
  {
    this.currentNode = null;
    // An argument is a 1024 node over the raw token chain read by parseRawTokens.
    ParseNode node = new ParseNode(1024);
    parseRawTokens();
    node.addChild(this.currentNode);
    this.currentNode = node;
  }
  
  private void parseRawTokens()
    throws SQLException
  {
    this.currentNode = null;
    // Unlike parseTokens, reserved words are allowed and commas are not, so a comma ends the
    // argument; each further token adds one level of recursion, and the chain is built from the
    // last token back to the first.
    if ((parseIdentifier(true)) || (parseParameterMarker()) || (parseStringToken()) || (parseStringLiteral()) || (parseBindVariable()) || (parseStarToken()) || (parseDoubleQuoted()) || (parseNumberLiteral()) || (parseParenthesizedSubquery()) || (parseOdbcEscape()) || (parseParenthesizedArgs()))
    {
      ParseNode first = this.currentNode;
      parseRawTokens();
      first.addSibling(this.currentNode);
      this.currentNode = first;
    }
  }
  
  // Copies the escape body as text up to the end marker or the closing brace.
  private void parseEscapedText(int translation)
    throws SQLException
  {
    this.currentNode = null;
    ParseNode first = null;
    // Raw text runs up to a type-8 token or an opening or closing delimiter, so a nested escape or
    // type-8 token can be parsed on its own.
    if (parseUntilAny(escapeStopTypes))
    {
      if (first == null) {
        first = this.currentNode;
      } else {
        first.addSibling(this.currentNode);
      }
      this.currentNode = null;
    }
    // Until the end marker or the closing delimiter, which level 1 blanks, one structured item or
    // single token is taken and the method recurses for the rest, one recursion level per item.
    if ((!parseEndMarker()) && (!parseOdbcClose(translation)))
    {
      if ((!parseOdbcEscape()) && (!parseStarToken())) {
        parseAnyToken();
      }
      if (first == null) {
        first = this.currentNode;
      } else {
        first.addSibling(this.currentNode);
      }
      parseEscapedText(translation);
      first.addSibling(this.currentNode);
      this.currentNode = first;
    }
    else
    {
      if (first == null) {
        first = this.currentNode;
      } else {
        first.addSibling(this.currentNode);
      }
      this.currentNode = first;
    }
  }
  
  private boolean matchGroupBy()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // The BY node becomes a child of the GROUP node and both words must be present; ORDER BY and
    // CREATE TABLE use the same two-word pattern.
    if (matchWord("group", false))
    {
      ParseNode node = this.currentNode;
      if (matchWord("by", false))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean matchHaving()
    throws SQLException
  {
    return matchWord("having", false);
  }
  
  private boolean matchFor()
    throws SQLException
  {
    return matchWord("for", false);
  }
  
  private boolean matchOf()
    throws SQLException
  {
    return matchWord("of", false);
  }
  
  private boolean matchRead()
    throws SQLException
  {
    return matchWord("read", false);
  }
  
  private boolean matchOnly()
    throws SQLException
  {
    return matchWord("only", false);
  }
  
  private boolean matchCase()
    throws SQLException
  {
    return matchWord("case", false);
  }
  
  private boolean matchOrderBy()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (matchWord("order", false))
    {
      ParseNode node = this.currentNode;
      if (matchWord("by", false))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean matchWith()
    throws SQLException
  {
    return matchWord("with", false);
  }
  
  private boolean matchUnion()
    throws SQLException
  {
    return matchWord("union", false);
  }
  
  private boolean matchIntersect()
    throws SQLException
  {
    return matchWord("intersect", false);
  }
  
  private boolean matchExcept()
    throws SQLException
  {
    return matchWord("except", false);
  }
  
  private boolean matchBy()
    throws SQLException
  {
    return matchWord("by", false);
  }
  
  private boolean matchCreateTable()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (matchWord("create", false))
    {
      ParseNode node = this.currentNode;
      if (matchWord("table", false))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean matchSelect()
    throws SQLException
  {
    return matchWord("select", false);
  }
  
  private boolean matchFrom()
    throws SQLException
  {
    return matchWord("from", false);
  }
  
  private boolean matchWhere()
    throws SQLException
  {
    return matchWord("where", false);
  }
  
  private boolean matchNot()
    throws SQLException
  {
    return matchWord("not", false);
  }
  
  private boolean matchNull()
    throws SQLException
  {
    return matchWord("null", false);
  }
  
  private boolean matchExists()
    throws SQLException
  {
    return matchWord("exists", false);
  }
  
  private boolean matchBetween()
    throws SQLException
  {
    return matchWord("between", false);
  }
  
  private boolean matchLike()
    throws SQLException
  {
    return matchWord("like", false);
  }
  
  private boolean matchIn()
    throws SQLException
  {
    return matchWord("in", false);
  }
  
  private boolean matchAll()
    throws SQLException
  {
    return matchWord("all", false);
  }
  
  private boolean matchCorresponding()
    throws SQLException
  {
    return matchWord("corresponding", false);
  }
  
  private boolean matchAnd()
    throws SQLException
  {
    return matchWord("and", false);
  }
  
  private boolean matchOr()
    throws SQLException
  {
    return matchWord("or", false);
  }
  
  private boolean matchIs()
    throws SQLException
  {
    return matchWord("is", false);
  }
  
  private boolean matchTrue()
    throws SQLException
  {
    return matchWord("true", false);
  }
  
  private boolean matchFalse()
    throws SQLException
  {
    return matchWord("false", false);
  }
  
  private boolean matchUnknown()
    throws SQLException
  {
    return matchWord("unknown", false);
  }
  
  private boolean matchInsert()
    throws SQLException
  {
    return matchWord("insert", false);
  }
  
  private boolean matchDelete()
    throws SQLException
  {
    return matchWord("delete", false);
  }
  
  private boolean matchSet()
    throws SQLException
  {
    return matchWord("set", false);
  }
  
  private boolean matchInto()
    throws SQLException
  {
    return matchWord("into", false);
  }
  
  private boolean matchUpdate()
    throws SQLException
  {
    return matchWord("update", false);
  }
  
  private boolean matchValues()
    throws SQLException
  {
    return matchWord("values", false);
  }
  
  private boolean matchDefault()
    throws SQLException
  {
    return matchWord("default", false);
  }
  
  private boolean matchOn()
    throws SQLException
  {
    return matchWord("ON", false);
  }
  
  private boolean matchNatural()
    throws SQLException
  {
    return matchWord("NATURAL", false);
  }
  
  private boolean matchCross()
    throws SQLException
  {
    return matchWord("CROSS", false);
  }
  
  private boolean matchInner()
    throws SQLException
  {
    return matchWord("INNER", false);
  }
  
  private boolean matchJoin()
    throws SQLException
  {
    return matchWord("JOIN", false);
  }
  
  private boolean matchUsing()
    throws SQLException
  {
    return matchWord("USING", false);
  }
  
  private boolean matchLeft()
    throws SQLException
  {
    return matchWord("left", false);
  }
  
  private boolean matchRight()
    throws SQLException
  {
    return matchWord("right", false);
  }
  
  private boolean matchFull()
    throws SQLException
  {
    return matchWord("full", false);
  }
  
  private boolean matchOuter()
    throws SQLException
  {
    return matchWord("OUTER", false);
  }
  
  private boolean matchOuterJoin()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    if (matchWord("outer", false))
    {
      ParseNode node = this.currentNode;
      if (matchWord("join", false))
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
        matched = true;
      }
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    return matched;
  }
  
  private boolean matchOj(int translation)
    throws SQLException
  {
    boolean matched = matchWord("OJ", false);
    // At level 1 the keyword node becomes a blank 1020 node, like the delimiters, so of the whole
    // escape only the body text is left; matchFn, matchD, matchT and matchTs do the same for their
    // letters.
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean matchCall()
    throws SQLException
  {
    return matchWord("CALL", false);
  }
  
  private boolean matchFn(int translation)
    throws SQLException
  {
    boolean matched = matchWord("FN", false);
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean matchD(int translation)
    throws SQLException
  {
    boolean matched = matchWord("D", false);
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean matchT(int translation)
    throws SQLException
  {
    boolean matched = matchWord("T", false);
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean matchTs(int translation)
    throws SQLException
  {
    boolean matched = matchWord("TS", false);
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean matchEscape()
    throws SQLException
  {
    return matchWord("ESCAPE", false);
  }
  
  private boolean matchNative()
    throws SQLException
  {
    return matchWord("NATIVE", false);
  }
  
  private boolean matchRefresh()
    throws SQLException
  {
    return matchWord("REFRESH", false);
  }
  
  private boolean parseFunctionName()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    if (token.type == 9)
    {
      // The node type is whatever FunctionEscape.indexOfFunction returns for the word, not a fixed
      // type; trailing type-17 and type-2 tokens read by consumeToken become its child.
      int functionType = FunctionEscape.indexOfFunction(token.value);
      ParseNode node = new ParseNode(functionType, token.value);
      consumeToken();
      if (this.currentNode == null)
      {
        this.currentNode = node;
      }
      else
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
      }
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseStringToken()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    if (token.type == 14)
    {
      // Leaf pattern used by the single-token readers: the node is built from the token first,
      // because consumeToken then overwrites currentNode with the chain of trailing type-17 or
      // type-2 tokens, whose head becomes the node's child.
      ParseNode node = new ParseNode(1016, token.value);
      consumeToken();
      if (this.currentNode == null)
      {
        this.currentNode = node;
      }
      else
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
      }
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseIdentifier(boolean allowKeywords)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    if ((token.type == 9) || (token.type == 4))
    {
      // Type-9 and type-4 tokens count as identifiers unless reserved; the word is upper-cased
      // before it is compared with the reserved list.
      boolean conditionWordsReserved = (this.flags & 0x8) != 0;
      boolean joinWordsReserved = (this.flags & 0x10) != 0;
      String word = token.value.toUpperCase();
      // allowKeywords skips the whole check. AND, OR and IS are reserved only with bit 0x8, and
      // CROSS, NATURAL, INNER and USING only with bit 0x10; e.g. with flags 0x4 alone, AND is an
      // ordinary identifier and stays inside a WHERE token run.
      if ((allowKeywords) || ((!word.equals("SELECT")) && (!word.equals("WITH")) && (!word.equals("FROM")) && (!word.equals("WHERE")) && (!word.equals("GROUP")) && (!word.equals("ORDER")) && (!word.equals("UNION")) && (!word.equals("EXCEPT")) && (!word.equals("HAVING")) && (!word.equals("INTERSECT")) && (!word.equals("VALUES")) && (!word.equals("LEFT")) && (!word.equals("RIGHT")) && (!word.equals("FULL")) && (!word.equals("FOR")) && (!word.equals("ON")) && (!word.equals("UPDATE")) && (!word.equals("INSERT")) && (!word.equals("DELETE")) && (!word.equals("CREATE")) && (!word.equals("ALTER")) && (!word.equals("DROP")) && (!word.equals("SET")) && (!word.equals("DEFAULT")) && (!word.equals("CASE")) && ((!conditionWordsReserved) || (!word.equals("AND"))) && ((!conditionWordsReserved) || (!word.equals("OR"))) && ((!conditionWordsReserved) || (!word.equals("IS"))) && ((!joinWordsReserved) || (!word.equals("CROSS"))) && ((!joinWordsReserved) || (!word.equals("NATURAL"))) && ((!joinWordsReserved) || (!word.equals("INNER"))) && ((!joinWordsReserved) || (!word.equals("USING")))))
      {
        ParseNode node = new ParseNode(1016, token.value);
        consumeToken();
        if (this.currentNode == null)
        {
          this.currentNode = node;
        }
        else
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
        }
        matched = true;
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseParameterMarker()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    // Accepts type-16 tokens only, with the same node and trailing-token handling as the other
    // leaf readers.
    if (token.type == 16)
    {
      ParseNode node = new ParseNode(1016, token.value);
      consumeToken();
      if (this.currentNode == null)
      {
        this.currentNode = node;
      }
      else
      {
        node.addChild(this.currentNode);
        this.currentNode = node;
      }
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  // With peekOnly the position is left unchanged and no node is built.
  private boolean matchTokenType(int tokenType, int nodeType, boolean peekOnly)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    if (token.type == tokenType)
    {
      if (peekOnly)
      {
        this.tokenizer.position = mark;
      }
      else
      {
        // Otherwise the token becomes a node of nodeType carrying the token text, with trailing
        // type-17 and type-2 tokens as its child.
        ParseNode node = new ParseNode(nodeType, token.value);
        consumeToken();
        if (this.currentNode == null)
        {
          this.currentNode = node;
        }
        else
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
        }
      }
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private boolean parseDoubleQuoted()
    throws SQLException
  {
    return matchTokenType(15, 1016, false);
  }
  
  private boolean parseBindVariable()
    throws SQLException
  {
    return matchTokenType(18, 1016, false);
  }
  
  private boolean parseNumberLiteral()
    throws SQLException
  {
    return matchTokenType(7, 1016, false);
  }
  
  private boolean parseStarToken()
    throws SQLException
  {
    // Only with bit 0x1; the node is typed 1018, which parseCaseBody also uses for the type-8
    // tokens it splits out.
    if ((this.flags & 0x1) != 0) {
      return matchTokenType(8, 1018, false);
    }
    return false;
  }
  
  private boolean parseComma()
    throws SQLException
  {
    // Comma nodes are typed 1019 rather than the 1016 of ordinary tokens.
    return matchTokenType(1, 1019, false);
  }
  
  private boolean parseSignedNumber()
    throws SQLException
  {
    // A type-3 token is taken as a 1019 node before a number literal is tried.
    if (matchTokenType(3, 1019, false)) {
      return true;
    }
    return parseNumberLiteral();
  }
  
  private boolean parseStringLiteral()
    throws SQLException
  {
    return matchTokenType(5, 1016, false);
  }
  
  private boolean parseOpenParen()
    throws SQLException
  {
    return matchTokenType(11, 1016, false);
  }
  
  private boolean parseCloseParen()
    throws SQLException
  {
    return matchTokenType(13, 1016, false);
  }
  
  // Translation level 1 blanks out the escape delimiter.
  private boolean parseOdbcOpen(int translation)
    throws SQLException
  {
    boolean matched = matchTokenType(10, 1016, false);
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean parseOdbcClose(int translation)
    throws SQLException
  {
    // Same blanking as parseOdbcOpen, so at level 1 both delimiters turn into blank 1020 nodes.
    boolean matched = matchTokenType(12, 1016, false);
    if ((matched) && (translation == 1))
    {
      this.currentNode.value = " ";
      this.currentNode.type = 1020;
    }
    return matched;
  }
  
  private boolean parseEndMarker()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // Trailing type-17 and type-2 tokens are skipped first, so an end preceded by them still
    // matches; their nodes are not kept, and on success the end node's value is null and the
    // position stays where nextToken left it.
    consumeToken();
    if (this.tokenizer.nextToken().type == 6)
    {
      this.currentNode = new ParseNode(1016, null);
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  private void parseAnyToken()
    throws SQLException
  {
    // Takes the next token whatever its type and cannot fail; callers use it as the last resort
    // after every specific alternative.
    Token token = this.tokenizer.nextToken();
    ParseNode node = new ParseNode(1016, token.value);
    consumeToken();
    if (this.currentNode == null)
    {
      this.currentNode = node;
    }
    else
    {
      node.addChild(this.currentNode);
      this.currentNode = node;
    }
  }
  
  private boolean matchWord(String word, boolean peekOnly)
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    // Only type-9 tokens can match, compared ignoring case, so a type-4 token with the same
    // letters is not taken as the word.
    if ((token.type == 9) && (token.value.equalsIgnoreCase(word)))
    {
      if (peekOnly)
      {
        this.tokenizer.position = mark;
      }
      else
      {
        ParseNode node = new ParseNode(1016, token.value);
        consumeToken();
        if (this.currentNode == null)
        {
          this.currentNode = node;
        }
        else
        {
          node.addChild(this.currentNode);
          this.currentNode = node;
        }
      }
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  // Chains any following tokens of types 17 and 2 into the current node.
  private void consumeToken()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    Token token = this.tokenizer.nextToken();
    // Each node is linked to the rest of the run with setNext rather than addChild, and the
    // recursion builds the run back to front, so the head left in currentNode leads the chain in
    // text order; with neither type next the position is put back and currentNode is null, which
    // callers test for.
    if (token.type == 17)
    {
      ParseNode node = new ParseNode(1020, token.value);
      consumeToken();
      if (this.currentNode != null) {
        node.setNext(this.currentNode);
      }
      this.currentNode = node;
      matched = true;
    }
    else if (token.type == 2)
    {
      ParseNode node = new ParseNode(1021, token.value);
      consumeToken();
      if (this.currentNode != null) {
        node.setNext(this.currentNode);
      }
      this.currentNode = node;
      matched = true;
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
  }
  
  private boolean parseUntilAny(int[] stopTypes)
    throws SQLException
  {
    this.currentNode = null;
    this.buffer.setLength(0);
    boolean done = false;
    while (!done)
    {
      // Concatenates the values of all tokens, of any type, until a stop type or a type-6 token,
      // and leaves the position at that token so the caller reads it next.
      int mark = this.tokenizer.position;
      Token token = this.tokenizer.nextToken();
      if (token.type != 6)
      {
        for (int index = 0; index < stopTypes.length; index++) {
          if (stopTypes[index] == token.type)
          {
            this.tokenizer.position = mark;
            done = true;
            break;
          }
        }
      }
      else
      {
        this.tokenizer.position = mark;
        done = true;
      }
      if (!done) {
        this.buffer.append(token.value);
      }
    }
    // An empty run returns false with a null node, e.g. when a stop type is the very next token.
    if (this.buffer.length() > 0)
    {
      this.currentNode = new ParseNode(1016, new String(this.buffer));
      return true;
    }
    return false;
  }
  
  private int translationFor(int escapeType)
  {
    // Level 2 keeps structure, level 1 blanks delimiters and keywords, and any other value copies
    // the escape as text. Outer-join escapes are forced to level 2 when bit 0x10 is set, ahead of
    // the dialect; without a dialect every other escape gets 0.
    if ((escapeType == 8208) && ((this.flags & 0x10) != 0)) {
      return 2;
    }
    if (this.dialect == null) {
      return 0;
    }
    return this.dialect.getTranslationNeeded(escapeType);
  }
  
  private boolean parseUntranslatedEscape()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    int translation = 0;
    // processEscapes is switched off while the body is read and switched back on before returning,
    // on success and on failure alike.
    this.tokenizer.processEscapes = false;
    if (parseOdbcOpen(translation))
    {
      // The temporary 8194 type is replaced with 1016, so the result is plain text with the
      // delimiters kept as read at level 0.
      ParseNode node = new ParseNode(8194);
      node.addChild(this.currentNode);
      parseEscapedText(translation);
      node.addChild(this.currentNode);
      this.currentNode = node;
      node.type = 1016;
      matched = true;
    }
    if (!matched)
    {
      this.tokenizer.position = mark;
      this.currentNode = null;
    }
    this.tokenizer.processEscapes = true;
    return matched;
  }
  
  private boolean isDialectSupported()
  {
    if (this.dialect == null) {
      return false;
    }
    // With no dialect, escapes of unknown kind are never kept.
    return this.dialect.isSupported();
  }
  
  private boolean parseCaseExpression()
    throws SQLException
  {
    boolean matched = false;
    this.currentNode = null;
    int mark = this.tokenizer.position;
    // The CASE keyword node comes first and the body chain from parseCaseBody is linked after it
    // as a sibling.
    if (matchCase())
    {
      new ParseNode(1007).addChild(this.currentNode);
      ParseNode caseNode = this.currentNode;
      if (parseCaseBody())
      {
        caseNode.addSibling(this.currentNode);
        this.currentNode = caseNode;
        matched = true;
      }
    }
    if (!matched)
    {
      this.currentNode = null;
      this.tokenizer.position = mark;
    }
    return matched;
  }
  
  // Collects a CASE body as text up to its matching END, keeping type 8 tokens as separate nodes.
  private boolean parseCaseBody()
    throws SQLException
  {
    this.currentNode = null;
    this.buffer.setLength(0);
    boolean done = false;
    // depth counts nested CASE words so that only the END matching the outer CASE stops the loop;
    // e.g. for CASE WHEN a THEN CASE WHEN b THEN c END END, depth rises to 1 at the inner CASE,
    // drops back at the first END, and the second END stops the loop.
    int depth = 0;
    ParseNode first = null;
    while (!done)
    {
      Token token = this.tokenizer.nextToken();
      // Reaching a type-6 token before the matching END fails the whole CASE and clears the
      // buffer.
      if (token.type == 6)
      {
        this.buffer.setLength(0);
        this.currentNode = null;
        return false;
      }
      if (token.value.equalsIgnoreCase("END"))
      {
        int afterEnd;
        // END and any type-17 or type-2 tokens after it are appended, and a CASE right after them
        // is taken too, so END CASE closes once; afterEnd then rewinds to just before the first
        // token not appended.
        do
        {
          this.buffer.append(token.value);
          afterEnd = this.tokenizer.position;
          token = this.tokenizer.nextToken();
        } while ((token.type == 17) || (token.type == 2));
        if (token.value.equalsIgnoreCase("CASE")) {
          do
          {
            this.buffer.append(token.value);
            afterEnd = this.tokenizer.position;
            token = this.tokenizer.nextToken();
          } while ((token.type == 17) || (token.type == 2));
        }
        this.tokenizer.position = afterEnd;
        if (depth == 0)
        {
          done = true;
          continue;
        }
        depth--;
        continue;
      }
      if (token.value.equalsIgnoreCase("CASE"))
      {
        this.buffer.append(token.value);
        depth++;
        continue;
      }
      // A type-8 token splits the text: the text so far becomes a 1016 node and the token its own
      // 1018 node, both linked as siblings of the first node.
      if (token.type == 8)
      {
        if (first == null) {
          first = new ParseNode(1016, this.buffer.toString());
        } else {
          first.addSibling(new ParseNode(1016, this.buffer.toString()));
        }
        this.buffer.setLength(0);
        first.addSibling(new ParseNode(1018, token.value));
        continue;
      }
      this.buffer.append(token.value);
    }
    // An empty body fails; otherwise the remaining text, which ends with the closing END, becomes
    // the last node of the chain.
    if ((this.buffer.length() <= 0) && (first == null)) {
      return false;
    }
    if (first == null) {
      first = new ParseNode(1016, this.buffer.toString());
    } else {
      first.addSibling(new ParseNode(1016, this.buffer.toString()));
    }
    if (this.currentNode == null)
    {
      this.currentNode = first;
    }
    else
    {
      first.addSibling(this.currentNode);
      this.currentNode = first;
    }
    this.buffer.setLength(0);
    return true;
  }
}
