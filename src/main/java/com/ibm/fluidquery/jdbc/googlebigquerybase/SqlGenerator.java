/*
 * Rebuilds SQL text from a parse tree by walking it in preorder with IterativeTraversal and
 * writing each node's token text in turn, either into a string buffer or through a
 * UtilStringStream and converter. generate can instead stop at the leading keyword to name the
 * statement kind, and generateEmpty swaps the top-level WHERE clause for one that matches no rows.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.UtilStringStream;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class SqlGenerator
  implements BaseSQLTreeTraversalVisitor
{
  private static String footprint = "$Revision$";

  private boolean keywordOnly;
  private boolean emptyResult;
  /**
   * Level of the WHERE clause being replaced in empty mode, or -1 when output is not being
   * suppressed.
   */
  int whereLevel = -1;
  private StringBuilder sqlBuffer;
  private UtilStringStream outputStream;
  private BaseConverter transliterator;
  private BaseExceptions exceptions;

  public String generate( ParseNode node, boolean keywordOnly, BaseExceptions exceptions)
    throws SQLException
  {
    IterativeTraversal tv = new IterativeTraversal();

    this.keywordOnly = keywordOnly;

    sqlBuffer = new StringBuilder();

    tv.setExceptions(exceptions);
    tv.setVisitor(this);
    tv.walk(node);
    
    try{
      if(keywordOnly == true)
      {
        // The walk stopped after the first keyword, so the buffer holds only the leading tokens.
        // Example: "(select a" leaves "(select", whose first token without the paren is "select";
        // "create table t" stops after "table" and yields "create table" in its original case. Any
        // failure here, such as an empty buffer, becomes exception 6018.
        StringTokenizer st = new StringTokenizer(sqlBuffer.toString()," \t\n\r\f(");
        String returnString = st.nextToken();

        //select and create are special cased
        if (returnString.toUpperCase().startsWith("SELECT")) {
          returnString = "select";
        } else  if (returnString.toUpperCase().startsWith("CREATE")) {
          //keep the case and add the word that follows, e.g. create table
          returnString = returnString + " " + st.nextToken();

        }        
        return returnString;
      }
     else{
     
      return sqlBuffer.toString();
    }
    }catch ( Exception e) {
    throw exceptions.createException(6018);
    }

  }

  /**
   * sqlBuffer stays null here unless generate ran earlier on this instance, so visit sends each
   * token through outputStream.parse with the given converter.
   */
  public void writeTo( ParseNode node, UtilStringStream outputbuffer, BaseConverter transliterator, BaseExceptions baseExceptions) throws SQLException {
      IterativeTraversal tv = new IterativeTraversal();
      
      this.outputStream = outputbuffer;
      this.transliterator = transliterator;
      this.exceptions = baseExceptions;

      tv.setExceptions(baseExceptions);
      tv.setVisitor(this);
      tv.walk(node);
  }

  public String generateEmpty( ParseNode node, BaseExceptions exceptions)
      throws SQLException
    { 
        // emptyResult is never cleared, so later generate calls on this instance also suppress the
        // WHERE clause.
        this.emptyResult = true;
        String returnMe = "";
        returnMe = generate(node, false, exceptions);


        return returnMe;
    }
  @Override
  public boolean visit( ParseNode node, int level )
      throws SQLException
    { 
      boolean descend = true;

      if(emptyResult == true){


        // Only a WHERE clause met while nothing is being suppressed is replaced; its level is kept
        // so that deeper nodes are dropped. Example: a WHERE at level 3 hides its level 4
        // children, and the next node at level 3 or less resets whereLevel so output resumes.
        if((node.type == ParseNode.WHERE_CLAUSE) && (whereLevel == -1))
        {
          if(sqlBuffer != null){
            this.sqlBuffer.append(" where 0 = 1 ");
          }else
          {
            try{
              this.outputStream.parse(" where 0 = 1 ", this.transliterator);
            }catch(Exception e)
            {
              //SQLExceptions from the stream are passed on
              if(e instanceof SQLException){
                  throw (SQLException) e;
              }else{
                  throw exceptions.mapException(e);
              }
            }
          }
            whereLevel = level;   
        }
        else{
          if(whereLevel >= level){
              whereLevel = -1;
          }
          if(whereLevel == -1){//not in a where clause
            if(node.value != null)
              this.sqlBuffer.append(node.value);
          }
        }   
      } 
      else{
        if(node.value != null){
          if(sqlBuffer != null){
            sqlBuffer.append(node.value);
          }else{
            try{
              this.outputStream.parse(node.value, this.transliterator);
            }catch(Exception e){
              //SQLExceptions from the stream are passed on
              if(e instanceof SQLException) {
                 throw (SQLException) e;
             }else{
                 throw exceptions.mapException(e);
             }
            }
          }
        }
     }

      // Returning false ends the IterativeTraversal walk, so keyword mode stops at the first
      // non-whitespace token other than create or an opening paren.
      if(this.keywordOnly && (node.value != null) && (node.type != ParseNode.WHITESPACE)){
          //stop at the first token other than create or (
          if((!node.value.equalsIgnoreCase("create")) && (!node.value.equalsIgnoreCase("(")))    
            descend = false;}
        return descend; 
    }
}
